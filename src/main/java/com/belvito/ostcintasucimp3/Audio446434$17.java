package com.belvito.ostcintasucimp3;

final class Audio446434$17 implements TrackInfoCallback {
    final Audio446434 this$0;
    final AudioItem val$ti;

    Audio446434$17(Audio446434 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$ti = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio446434.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$ti.title;
        // A null info blanks artist, album and year so no values from an earlier track remain.
        if(info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        // Always cleared here; this path never fills it.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$ti.description;
        Audio446434.access$5100(this.this$0);
        // Set before showDialog(2) so the flag is already true when the dialog is built.
        this.this$0.showingTrackInfo = true;
        Audio446434.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
