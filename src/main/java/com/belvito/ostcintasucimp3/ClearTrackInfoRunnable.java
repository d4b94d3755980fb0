/*
 * Runnable that closes dialog 3, runs three static helpers of Audio446419 on the owner, fills its
 * track-info fields from the item's title and description with the other fields empty, marks track
 * info as shown and opens dialog 2.
 */
package com.belvito.ostcintasucimp3;

final class ClearTrackInfoRunnable implements Runnable
{	
	final Audio446419 owner;
	
	final AudioItem item;
	
    ClearTrackInfoRunnable(Audio446419 activity, AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);        
        Audio446419.access$5300(this.owner);        
        Audio446419.access$5500(this.owner);                
        this.owner.trackInfoTitle = item.title;        
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";        
        this.owner.trackInfoShoutcast = "";                
        this.owner.trackInfoDescription = item.description;
        // This helper runs only after the new field values are written, unlike the two earlier
        // calls.
        Audio446419.access$5100(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
