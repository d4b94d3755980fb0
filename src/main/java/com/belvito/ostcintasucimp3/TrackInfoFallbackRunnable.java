/*
 * Shows dialog 2 for one AudioItem using only the item's own title and description, after removing
 * dialog 3 and clearing the pending task and item. Artist, album, year and Shoutcast are emptied
 * and the scroll position returns to the top, as MetadataCallback does for a null TrackInfo.
 */
package com.belvito.ostcintasucimp3;

final class TrackInfoFallbackRunnable implements Runnable {

    final Audio446464 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(final Audio446464 activity,
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
