package com.belvito.ostcintasucimp3;

final class Audio446426$17
	implements TrackInfoCallback
{

	Audio446426$17(Audio446426 audio446426, AudioItem audioitem)
	{
		this$0 = audio446426;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// A null trackinfo leaves artist, album and year empty. The shoutcast text is always cleared.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$a.title;
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		// showingTrackInfo is set before pendingItem is cleared and showDialog(2) run.
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}

	final Audio446426 this$0;
	final AudioItem val$a;
}
