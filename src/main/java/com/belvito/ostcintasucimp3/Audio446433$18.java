package com.belvito.ostcintasucimp3;

final class Audio446433$18 implements Runnable
{
    final Audio446433 this$0;
    final AudioItem val$ai;

    Audio446433$18(final Audio446433 this$0, final AudioItem ai)
    {
        this.this$0 = this$0;
        this.val$ai = ai;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Audio446433.resetTrackInfo(this.this$0);
        Audio446433.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.val$ai.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$ai.description;
        Audio446433.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
