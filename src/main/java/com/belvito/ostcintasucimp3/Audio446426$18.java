package com.belvito.ostcintasucimp3;

final class Audio446426$18
	implements Runnable
{

	Audio446426$18(Audio446426 audio446426, AudioItem audioitem)
	{
		this$0 = audio446426;
		val$a = audioitem;
	}

	@Override
	public final void run()
	{
		// Same result as the $17 callback with no track info, but access$5500 runs here before the
		// track fields are set.
		this$0.removeDialog(3);
		Audio446426.access$5300(this$0);
		Audio446426.access$5500(this$0);
		this$0.trackTitle = val$a.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackFileName = val$a.fileName;
		Audio446426.access$5100(this$0);
		this$0.trackInfoLoaded = true;
		this$0.showDialog(2);
	}

	final Audio446426 this$0;
	final AudioItem val$a;
}
