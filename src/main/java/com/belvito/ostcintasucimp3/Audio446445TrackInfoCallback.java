/*
 * Track-info callback for one item: it closes dialog 3, clears the pending task, fills the
 * track-info fields from the item and the lookup result, then opens dialog 2.
 */
package com.belvito.ostcintasucimp3;

final class Audio446445TrackInfoCallback implements TrackInfoCallback {
    final Audio446445 owner;

    final AudioItem item;

    Audio446445TrackInfoCallback(final Audio446445 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 opens with the details.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // With a null trackInfo, artist, album and year become empty strings, so nothing from an
        // earlier item is left.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // The local alias is the same object as this.owner; both writes below go to the owner.
        final Audio446445 owner = this.owner;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
