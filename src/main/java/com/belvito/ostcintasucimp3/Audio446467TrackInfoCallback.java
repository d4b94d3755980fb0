/*
 * Turns a tag lookup for the item captured at creation into the owner's track-info dialog. It
 * closes dialog 3 and drops the owner's task and pending item. It takes title and description from
 * the item and artist, album and year from the result. It blanks the status text, resets scrolling
 * and opens dialog 2 only after every field is set.
 */
package com.belvito.ostcintasucimp3;

final class Audio446467TrackInfoCallback implements TrackInfoCallback {
    final Audio446467 owner;
    final AudioItem item;

    Audio446467TrackInfoCallback(Audio446467 audio446467, AudioItem audioitem) {
        owner = audio446467;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty tag fields that the dialog leaves out.
        if (trackinfo != null) {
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
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
