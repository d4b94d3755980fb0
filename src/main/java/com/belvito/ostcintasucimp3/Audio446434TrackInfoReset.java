/*
 * Runnable that removes dialog 3 and shows dialog 2 for one item using only its title and
 * description. Artist, album, year and shoutcast are left empty.
 */
package com.belvito.ostcintasucimp3;

final class Audio446434TrackInfoReset implements Runnable {
    final Audio446434 owner;
    final AudioItem item;

    Audio446434TrackInfoReset(Audio446434 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Two accessors run before the fields are set, and one runs after them but before
        // showingTrackInfo becomes true.
        Audio446434.access$5300(this.owner);
        Audio446434.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio446434.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
