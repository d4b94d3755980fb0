/*
 * Callback for one item's metadata request on Audio446434. Errors with code -1 or -3 save their
 * html in lastBadHtml, and the default branch returns with nothing stored.
 */
package com.belvito.ostcintasucimp3;

final class Audio446434MetadataCallback implements MetadataTask.ResultCallback {
    final Audio446434 owner;
    final AudioItem item;

    Audio446434MetadataCallback(Audio446434 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        // Both listed codes share one block, so the order of -1 and -3 has no effect.
        switch(errorCode) {
            case -1:
            case -3: {
                this.owner.lastBadHtml = badHtml;
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        // Hands the item and its metadata result to the activity's showTrackInfo.
        this.owner.showTrackInfo(this.item, result);
    }
}
