/*
 * Finishes a track-info lookup for one item on Audio446434. Dialog 3 is removed, the fields are
 * filled from the result and the item, and dialog 2 is shown, with static accessors run between
 * these steps.
 */
package com.belvito.ostcintasucimp3;

final class Audio446434TrackInfoCallback implements TrackInfoCallback {
    final Audio446434 owner;
    final AudioItem item;

    Audio446434TrackInfoCallback(Audio446434 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        Audio446434.access$5300(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        // A null result gives empty artist, album and year.
        if(info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // These accessors come after the description is set, one before showingTrackInfo becomes
        // true and one after.
        Audio446434.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        Audio446434.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
