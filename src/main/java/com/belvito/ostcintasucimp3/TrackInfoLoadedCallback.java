/*
 * Receives a track-info lookup result for one item, clears the owner's pending task and item,
 * copies title, description and any artist, album and year into its track-info fields, resets the
 * scroll position to 0 and opens dialog 2.
 */
package com.belvito.ostcintasucimp3;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio446419 owner;
	
    final AudioItem item;
    
    TrackInfoLoadedCallback(Audio446419 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);        
        this.owner.pendingTask = null;        
        this.owner.trackInfoTitle = item.title;
        
        // A null result still opens the dialog, with only the title and description filled and the
        // other fields empty.
        if (trackInfo != null)
        {
        	this.owner.trackInfoArtist = trackInfo.artist;
        	this.owner.trackInfoAlbum = trackInfo.album;
          this.owner.trackInfoYear = trackInfo.year;
        }
        else
        {
        	this.owner.trackInfoArtist = "";
        	this.owner.trackInfoAlbum = "";
        	this.owner.trackInfoYear = "";
        }
        
        this.owner.trackInfoShoutcast = "";
        
        this.owner.trackInfoDescription = item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        this.owner.showDialog(2);
    }
}
