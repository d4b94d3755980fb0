package com.belvito.ostcintasucimp3;

final class Audio446450$18
    implements Runnable
{

    final Audio446450 this$0;
    final AudioItem val$item;

    Audio446450$18(Audio446450 audio446450, AudioItem audioitem)
    {
        this$0 = audio446450;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fallback with no track info. It shows dialog 2 with only the item's title and
        // description, the same as the null-trackinfo case.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
