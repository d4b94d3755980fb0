/*
 * Callback that fills the activity's track-info fields for its item from a TrackInfo. It then
 * shows dialog 2, after removing dialog 3 and clearing the pending task and item.
 */
package com.belvito.ostcintasucimp3;

final class TrackInfoResultHandler implements TrackInfoCallback {
    final Audio446461 activity;
    final AudioItem item;

    TrackInfoResultHandler(Audio446461 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and year empty, so the dialog still opens with the
        // item's title and description.
        if(trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoShowing = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
