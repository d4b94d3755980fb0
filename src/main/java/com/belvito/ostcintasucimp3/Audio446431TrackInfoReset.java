/*
 * Runnable that shows dialog 2 for one item with only its title and description, every fetched
 * field blanked.
 */
package com.belvito.ostcintasucimp3;

final class Audio446431TrackInfoReset implements Runnable {

    final Audio446431 owner;
    final AudioItem item;

    Audio446431TrackInfoReset(Audio446431 audio446431, AudioItem audioitem) {
        this.owner = audio446431;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoState();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Runs once all six track-info fields are set; resetTrackInfoState and
        // prepareTrackInfoDialog above run before any of them.
        this.owner.updateTrackInfoFields();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
