/*
 * Opens dialog 2 for an item without looked-up data, running the same owner calls in the same
 * order as the callback.
 */
package com.belvito.ostcintasucimp3;

final class Audio446453TrackInfoReset
	implements Runnable
{
	final Audio446453 outer;
	final AudioItem item;

	Audio446453TrackInfoReset(final Audio446453 outerParam, final AudioItem itemParam)
	{
		this.outer = outerParam;
		this.item = itemParam;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.stopBlinking();

  		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// Artist, album and year are always empty here, as in the callback's null branch.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.populateTrackInfo();

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
