/*
 * Sends one item's metadata result to Audio446425.showTrackInfo. On error, codes -3 and -1 save
 * the text in lastBadHtml, and any other code falls out of the switch with nothing changed.
 */
package com.belvito.ostcintasucimp3;

final class Audio446425MetadataCallback implements MetadataTask.ResultCallback {

    final Audio446425 owner;
    final AudioItem item;

    Audio446425MetadataCallback(Audio446425 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 metadata) {
        owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String error, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = error;
                return;
        }
    }

}
