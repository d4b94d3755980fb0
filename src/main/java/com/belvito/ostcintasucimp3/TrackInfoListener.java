/*
 * MetadataTask callback that passes a result for its item to the activity's showTrackInfo. On
 * error codes -3 or -1 it keeps the returned html in the activity, and other errors are ignored.
 */
package com.belvito.ostcintasucimp3;

final class TrackInfoListener implements MetadataTask.ResultCallback {
    final Audio446461 activity;
    final AudioItem item;

    TrackInfoListener(Audio446461 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if(errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = html;
        }

    }
}
