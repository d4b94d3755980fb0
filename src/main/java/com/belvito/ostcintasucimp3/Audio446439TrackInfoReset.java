/*
 * Opens dialog 2 for an item without looked-up data: it removes dialog 3, clears trackInfoTask and
 * pendingItem, and fills only the title and description.
 */
package com.belvito.ostcintasucimp3;

final class Audio446439TrackInfoReset
	implements Runnable
{

	final Audio446439 owner;
	final AudioItem item;
	
	Audio446439TrackInfoReset(Audio446439 mP, 
			AudioItem audioitem)
	{
		owner = mP;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingItem = null;
	
		owner.trackInfoTitle = item.title;
		// Artist, album and year are always empty here, as in the null branch of the callback.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
