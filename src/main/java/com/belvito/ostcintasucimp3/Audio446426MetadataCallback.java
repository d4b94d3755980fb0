/*
 * Metadata callback bound to one item: results go to showTrackInfo for that item, and some errors
 * keep the returned text.
 */
package com.belvito.ostcintasucimp3;

final class Audio446426MetadataCallback
	implements MetadataTask.ResultCallback
{

	Audio446426MetadataCallback(Audio446426 audio446426, AudioItem audioitem)
	{
		owner = audio446426;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo2)
	{
		owner.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only -3 and -1 reach the store; -2, for example, returns with lastBadHtml unchanged.
		switch(i)
		{
		case -3: 
		case -1: 
			break;

		default:
			return;
		}
		owner.lastBadHtml = s;
	}

	final Audio446426 owner;
	final AudioItem item;
}
