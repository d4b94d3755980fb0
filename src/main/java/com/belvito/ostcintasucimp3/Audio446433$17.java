package com.belvito.ostcintasucimp3;

final class Audio446433$17 implements TrackInfoCallback
{
    final Audio446433 this$0;
    final AudioItem val$ai;

    Audio446433$17(final Audio446433 this$0, final AudioItem ai)
    {
        this.this$0 = this$0;
        this.val$ai = ai;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null result blanks artist, album and year so
     * nothing from an earlier track remains, and the shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.trackInfoTitle = this.val$ai.title;
        if (trackInfo != null)
        {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$ai.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
