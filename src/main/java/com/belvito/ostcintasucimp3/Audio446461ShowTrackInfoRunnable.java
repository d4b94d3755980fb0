/*
 * Runnable that shows track-info dialog 2 for an item using only its title and description, after
 * removing dialog 3 and clearing the activity's pending task and item.
 */
package com.belvito.ostcintasucimp3;

final class Audio446461ShowTrackInfoRunnable implements Runnable {
    final Audio446461 activity;
    final AudioItem item;

    Audio446461ShowTrackInfoRunnable(Audio446461 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Artist, album, year and shoutcast are blanked and the scroll reset, so nothing from the
        // previous item shows.
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(2);
    }
}
