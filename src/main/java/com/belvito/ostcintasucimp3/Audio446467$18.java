package com.belvito.ostcintasucimp3;

final class Audio446467$18 implements Runnable {
    final Audio446467 this$0;
    final AudioItem val$audioItem;

    Audio446467$18(Audio446467 audio446467, AudioItem audioitem) {
        this$0 = audio446467;
        val$audioItem = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
