/*
 * Opens the owner's track-info dialog for the captured item without any looked-up data. It closes
 * dialog 3, drops the task and pending item, and keeps only the item's title and description. It
 * blanks artist, album, year and status, resets scrolling and shows dialog 2 last.
 */
package com.belvito.ostcintasucimp3;

final class Audio446467TrackInfoReset implements Runnable {
    final Audio446467 owner;
    final AudioItem item;

    Audio446467TrackInfoReset(Audio446467 audio446467, AudioItem audioitem) {
        owner = audio446467;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
