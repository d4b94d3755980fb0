/*
 * Receives a track info lookup result, closes dialog 3, clears the owner's pending task
 * references, copies title, description and any artist, album and year into the owner, then shows
 * dialog 2.
 */
package com.belvito.ostcintasucimp3;

final class Audio446440TrackInfoCallback implements TrackInfoCallback {
    final Audio446440 owner;
    final AudioItem item;

    Audio446440TrackInfoCallback(Audio446440 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        // Both task references are cleared (here and gettingTrackInfo below), so the owner no
        // longer treats the lookup as in progress.
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll position is reset to the top for each new result.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.gettingTrackInfo = null;
        this.owner.showDialog(2);
    }
}
