package com.belvito.ostcintasucimp3;

final class TrackInfoLoadedCallback implements TrackDetailsListener
{
	final Audio446419 this$0;
	
    final AudioItem item;
    
    TrackInfoLoadedCallback(Audio446419 activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackInfo)
    {
        // Closes dialog 3 and fills every track info field before dialog 2 is shown, so no value
        // from an earlier track is displayed.
        this.this$0.removeDialog(3);        
        Audio446419.access$5300(this.this$0);        
        this.this$0.trackInfoTitle = item.title;
        
        // Without details, artist, album and year become empty strings.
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
        
        this.this$0.trackInfoDescription = item.description;
        Audio446419.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio446419.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
