/*
 * Completes a track-info lookup for one item on Audio446431. Dialog 3 is removed, pendingTask and
 * pendingItem are cleared, the fields come from the result and the item, and dialog 2 is shown.
 */
package com.belvito.ostcintasucimp3;

final class Audio446431TrackInfoCallback implements TrackInfoCallback {

    final Audio446431 owner;
    final AudioItem item;

    Audio446431TrackInfoCallback(Audio446431 audio446431, AudioItem audioitem) {
        this.owner = audio446431;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null trackinfo gives empty artist, album and year. The shoutcast text is emptied
        // either way.
        if (trackinfo != null) {
            this.owner.trackInfoArtist = trackinfo.artist;
            this.owner.trackInfoAlbum = trackinfo.album;
            this.owner.trackInfoYear = trackinfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Scroll position is reset to 0 before the dialog opens.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
