/*
 * Passes one item's metadata result to Audio446422.showTrackInfo. Errors with code -3 or -1 store
 * their text in lastBadHtml, and every other code returns without change.
 */
package com.belvito.ostcintasucimp3;

final class Audio446422MetadataCallback implements MetadataTask.ResultCallback {
    final Audio446422 audio;
    final AudioItem item;

    Audio446422MetadataCallback(Audio446422 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String string, int n) {
        if (n != -3 && n != -1) {
            return;
        }
        audio.lastBadHtml = string;
    }
}
