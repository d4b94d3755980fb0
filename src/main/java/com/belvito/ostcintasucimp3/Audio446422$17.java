package com.belvito.ostcintasucimp3;

final class Audio446422$17 implements TrackInfoListener {
    final Audio446422 audio;
    final AudioItem item;

    Audio446422$17(Audio446422 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio446422.access$5300(audio);
        audio.trackInfoTitle = this.item.title;
        // With no info, artist, album and year are blanked rather than left from a previous track.
        // The shoutcast field is always cleared. Dialog 3 is removed before dialog 2 is shown.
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
        Audio446422.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio446422.access$5500(audio);
        audio.showDialog(2);
    }
}
