package com.belvito.ostcintasucimp3;

final class Audio446426TrackInfoCallback
	implements TrackInfoCallback
{

	Audio446426TrackInfoCallback(Audio446426 audio446426, AudioItem audioitem)
	{
		owner = audio446426;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// A null trackinfo leaves artist, album and year empty. The shoutcast text is always cleared.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// showingTrackInfo is set before pendingItem is cleared and showDialog(2) run.
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}

	final Audio446426 owner;
	final AudioItem item;
}
