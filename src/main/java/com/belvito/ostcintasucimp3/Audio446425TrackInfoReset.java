/*
 * Runnable that replaces dialog 3 with dialog 2 for one item, showing only the item's title and
 * description and blanking artist, album, year and shoutcast text.
 */
package com.belvito.ostcintasucimp3;

final class Audio446425TrackInfoReset implements Runnable {

    final Audio446425 owner;
    final AudioItem item;

    Audio446425TrackInfoReset(Audio446425 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.closeTrackInfo();
        this.owner.setSleepDialog();

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        // Runs after every track-info field is set and before showingTrackInfo is raised.
        this.owner.showTrackArt();
        this.owner.showingTrackInfo = true;

        this.owner.showDialog(2);
    }

}
