/*
 * Opens dialog 2 for an item without looked-up data, with artist, album and year always empty.
 */
package com.belvito.ostcintasucimp3;

final class Audio446465TrackInfoReset implements Runnable {
    final Audio446465 owner;
    final AudioItem item;

    Audio446465TrackInfoReset(Audio446465 activity, AudioItem audioitem) {
       owner = activity;
       item = audioitem;
    }

    @Override
    public final void run() {
       // Same steps as the TrackInfoCallback in Audio446465TrackInfoCallback, except that setupOptionsMenu runs
       // before the fields are set.
       owner.removeDialog(3);
       owner.setupTrackInfoDialog();
       owner.setupOptionsMenu();
       owner.trackInfoTitle = item.title;
       // Title and description still come from the item, so dialog 2 shows at least those.
       owner.trackInfoArtist = "";
       owner.trackInfoAlbum = "";
       owner.trackInfoYear = "";
       owner.trackInfoShoutcast = "";
       owner.trackInfoDescription = item.description;
       owner.showForumSpinner();
       owner.showingTrackInfo = true;
       owner.showDialog(2);
    }
}
