/*
 * Fills the Audio446464 activity's track-info fields when a lookup for one AudioItem finishes,
 * then replaces dialog 3 with dialog 2. Title and description come from the item. Artist, album
 * and year come from the TrackInfo, or become empty strings when it is null.
 */
package com.belvito.ostcintasucimp3;

final class MetadataCallback implements TrackInfoCallback {

    final Audio446464 activity;
    final AudioItem item;

    MetadataCallback(final Audio446464 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo == null) {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        } else {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        // No path here fills the Shoutcast field, so it is reset to empty on every result.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoItem = null;
        this.activity.showDialog(2);
    }
}
