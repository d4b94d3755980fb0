/*
 * Ends a track-info lookup for one item on Audio446425. Dialog 3 is removed, infoLoader and
 * pendingItem are nulled, the fields come from the result and the item, and dialog 2 is shown.
 */
package com.belvito.ostcintasucimp3;

final class Audio446425TrackInfoCallback implements TrackInfoCallback {

    final Audio446425 owner;
    final AudioItem item;

    Audio446425TrackInfoCallback(Audio446425 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo localTrackInfo) {
        this.owner.removeDialog(3);

        this.owner.infoLoader = null;

        this.owner.trackInfoTitle = this.item.title;
        // Without a result, artist, album and year are empty strings. The shoutcast text is
        // emptied in either case.
        if (localTrackInfo != null) {
            this.owner.trackInfoArtist = localTrackInfo.artist;
            this.owner.trackInfoAlbum = localTrackInfo.album;
            this.owner.trackInfoYear = localTrackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        // Scroll position resets to 0 for each item shown.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;

        this.owner.showDialog(2);
    }

}
