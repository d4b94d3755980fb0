/*
 * Completes a track-info lookup for one item on Audio446422. It removes dialog 3, nulls
 * trackInfoTask and pendingTrackInfoItem, copies title and description from the item, resets
 * scroll to 0 and shows dialog 2.
 */
package com.belvito.ostcintasucimp3;

final class Audio446422TrackInfoCallback implements TrackInfoCallback {
    final Audio446422 audio;
    final AudioItem item;

    Audio446422TrackInfoCallback(Audio446422 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = this.item.title;
        // Null input gives empty strings for artist, album and year.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(2);
    }
}
