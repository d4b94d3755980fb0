/*
 * Fills Audio446465's track info fields from a finished lookup for one item and opens dialog 2.
 */
package com.belvito.ostcintasucimp3;

final class Audio446465TrackInfoCallback implements TrackInfoCallback {
    final Audio446465 owner;
    final AudioItem item;

    Audio446465TrackInfoCallback(Audio446465 activity, AudioItem audioitem) {
       owner = activity;
       item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
       owner.removeDialog(3);
       // setupTrackInfoDialog runs before any field is set, and showForumSpinner after them all.
       owner.setupTrackInfoDialog();
       owner.trackInfoTitle = item.title;
       // A null result still opens dialog 2, with artist, album and year set to empty strings.
       if(trackinfo != null) {
          owner.trackInfoArtist = trackinfo.artist;
          owner.trackInfoAlbum = trackinfo.album;
          owner.trackInfoYear = trackinfo.year;
       } else {
          owner.trackInfoArtist = "";
          owner.trackInfoAlbum = "";
          owner.trackInfoYear = "";
       }
       owner.trackInfoShoutcast = "";
       owner.trackInfoDescription = item.description;
       owner.showForumSpinner();
       owner.showingTrackInfo = true;
       // setupOptionsMenu runs only after showingTrackInfo is true and before dialog 2 opens.
       owner.setupOptionsMenu();
       owner.showDialog(2);
    }
}
