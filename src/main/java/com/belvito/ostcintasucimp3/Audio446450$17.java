package com.belvito.ostcintasucimp3;

final class Audio446450$17
    implements TrackInfoCallback
{

    final Audio446450 this$0;
    final AudioItem val$item;

    Audio446450$17(Audio446450 audio446450, AudioItem audioitem)
    {
        this$0 = audio446450;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo still opens the dialog, with artist, album and year blanked so no field
        // is left null.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // This callback always clears the Shoutcast field and takes the description from the item,
        // not from trackinfo.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
