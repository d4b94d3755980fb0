/*
 * Fills Audio446455's track info fields from a finished lookup for one item, removes dialog 3,
 * clears infoTask and gettingTrackInfo, and opens dialog 2.
 */
package com.belvito.ostcintasucimp3;

final class Audio446455TrackInfoCallback implements TrackInfoCallback
{
	final Audio446455 audio;
	final AudioItem item;

	Audio446455TrackInfoCallback(final Audio446455 owner, final AudioItem item) {
		super();
		this.audio = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.infoTask = null;
		this.audio.trackInfoTitle = this.item.title;
		// A null result still opens dialog 2, with artist, album and year set to empty strings
		// while title and description come from the item.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		// gettingTrackInfo is cleared only after every field is set, just before dialog 2 opens.
		this.audio.gettingTrackInfo = null;
		this.audio.showDialog(2);
	}

}
