package com.belvito.ostcintasucimp3;

final class Audio446434$18 implements Runnable {
    final Audio446434 this$0;
    final AudioItem val$ti;

    Audio446434$18(Audio446434 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$ti = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio446434.access$5300(this.this$0);
        Audio446434.access$5500(this.this$0);
        // Shows only the item's own title and description, with every metadata field blanked,
        // using the same dialog as the track info callback.
        this.this$0.trackInfoTitle = this.val$ti.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$ti.description;
        Audio446434.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
