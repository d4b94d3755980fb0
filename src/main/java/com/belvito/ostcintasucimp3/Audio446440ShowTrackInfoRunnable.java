/*
 * Closes dialog 3 on the owner, fills its track info fields from the item's title and description,
 * blanks artist, album, year and shoutcast, refreshes the views and shows dialog 2.
 */
package com.belvito.ostcintasucimp3;

final class Audio446440ShowTrackInfoRunnable implements Runnable {
    final Audio446440 owner;
    final AudioItem item;

    Audio446440ShowTrackInfoRunnable(Audio446440 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio446440.clearTrackInfoLoading(this.owner);
        Audio446440.prepareTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The views are refreshed only after every field is set, and before the dialog is shown.
        Audio446440.refreshTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
