package com.belvito.ostcintasucimp3;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio446419 this$0;
	
    final AudioItem item;
    
    TrackInfoLoadedCallback(Audio446419 activity, AudioItem item)
    {
        this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Closes dialog 3 and fills every track info field before dialog 2 is shown, so no value
        // from an earlier track is displayed.
        this.this$0.removeDialog(3);        
        this.this$0.pendingTask = null;        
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
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
