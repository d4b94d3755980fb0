/*
 * Runnable that removes dialog 3 and shows dialog 2 for one item using only its title and
 * description. Artist, album, year and shoutcast text are left blank.
 */
package com.belvito.ostcintasucimp3;

final class Audio446422TrackInfoReset implements Runnable {
    final Audio446422 audio;
    final AudioItem item;

    Audio446422TrackInfoReset(Audio446422 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio446422.access$5300(audio);
        Audio446422.access$5500(audio);
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        // This accessor runs after every field is set and before showingTrackInfo becomes true.
        Audio446422.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
