package com.belvito.ostcintasucimp3;

final class ClearTrackInfoRunnable implements Runnable
{	
	final Audio446419 this$0;
	
	final AudioItem item;
	
    ClearTrackInfoRunnable(Audio446419 activity, AudioItem item)
    {
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);        
        Audio446419.access$5300(this.this$0);        
        Audio446419.access$5500(this.this$0);                
        this.this$0.trackInfoTitle = item.title;        
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";        
        this.this$0.trackInfoShoutcast = "";                
        this.this$0.trackInfoDescription = item.description;
        Audio446419.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
