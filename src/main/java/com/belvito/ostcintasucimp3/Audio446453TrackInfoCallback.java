/*
 * Fills Audio446453's track info fields from a finished lookup for one item and opens dialog 2,
 * with stopBlinking and clearTrackInfo run before the fields and populateTrackInfo after them.
 */
package com.belvito.ostcintasucimp3;

final class Audio446453TrackInfoCallback
	implements TrackInfoCallback
{
	final Audio446453 outer;
	final AudioItem item;

	Audio446453TrackInfoCallback(final Audio446453 outerParam, final AudioItem itemParam)
	{
		this.outer = outerParam;
		this.item = itemParam;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		outer.removeDialog(3);
		outer.stopBlinking();

		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year set to empty strings.
		if(info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.populateTrackInfo();

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
