/*
 * Forwards a metadata result to the owner's showTrackInfo for the stored item, and stores the
 * error message on the owner for two specific error codes.
 */
package com.belvito.ostcintasucimp3;

/**
 * Passes a download result on to Audio446440.showTrackInfo for the owning screen and item.
 */
final class Audio446440ArtworkListener implements MetadataTask.ResultCallback {
    final Audio446440 owner;
    final AudioItem item;

    Audio446440ArtworkListener(Audio446440 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Any other error code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBad7Html = errorMsg;
        }
    }
}
