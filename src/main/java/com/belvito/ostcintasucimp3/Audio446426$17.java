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
		// A null trackinfo leaves artist, album and genre empty. The comment is always cleared.
		this$0.removeDialog(3);
		Audio446426.access$5300(this$0);
		this$0.trackTitle = val$a.title;
		if(trackinfo != null)
		{
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackGenre = trackinfo.genre;
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackFileName = val$a.fileName;
		Audio446426.access$5100(this$0);
		// trackInfoLoaded is set before access$5500 and showDialog(2) run.
		this$0.trackInfoLoaded = true;
		Audio446426.access$5500(this$0);
		this$0.showDialog(2);
	}

	final Audio446426 this$0;
	final AudioItem val$a;
}
