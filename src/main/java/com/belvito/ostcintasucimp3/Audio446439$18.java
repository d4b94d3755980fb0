package com.belvito.ostcintasucimp3;

/**
 * Shows track info with only the item's title and description, leaving every looked-up field
 * blank.
 */
final class Audio446439$18
	implements Runnable
{

	final Audio446439 this$0;
	final AudioItem val$audioItem;
	
	Audio446439$18(Audio446439 mP, 
			AudioItem audioitem)
	{
		this$0 = mP;
		val$audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingItem = null;
	
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
