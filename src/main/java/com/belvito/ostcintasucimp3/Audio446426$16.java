package com.belvito.ostcintasucimp3;

final class Audio446426$16
	implements MetadataTask.ResultCallback
{

	Audio446426$16(Audio446426 audio446426, AudioItem audioitem)
	{
		this$0 = audio446426;
		val$a = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo2)
	{
		this$0.showTrackInfo(val$a, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch(i)
		{
		case -3: 
		case -1: 
			break;

		default:
			return;
		}
		this$0.lastBadHtml = s;
	}

	final Audio446426 this$0;
	final AudioItem val$a;
}
