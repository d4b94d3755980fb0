/*
 * Runnable that shows dialog 2 for one item without looked-up details. Title and description come
 * from the item, while artist, album, year and shoutcast text are set to empty strings.
 */
package com.belvito.ostcintasucimp3;

final class Audio446411TrackInfoReset
    implements Runnable
{

    Audio446411TrackInfoReset(Audio446411 audio, AudioItem audioItem)
    {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio446411.access$5300(audio);
        Audio446411.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // This accessor runs after every field above is assigned.
        Audio446411.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio446411 audio;
    final AudioItem item;
}
