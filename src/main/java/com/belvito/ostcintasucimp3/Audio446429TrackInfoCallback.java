/*
 * Closes a track-info lookup for one item on Audio446429. Dialog 3 is removed, trackInfoTask and
 * pendingTrackInfoItem are nulled, and the fields are set from the result and the item. Scroll is
 * reset and dialog 2 is shown.
 */
package com.belvito.ostcintasucimp3;

final class Audio446429TrackInfoCallback implements TrackInfoCallback {
	final Audio446429		audio;
	final AudioItem			item;

	Audio446429TrackInfoCallback(Audio446429 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year as empty strings, not null.
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.pendingTrackInfoItem = null;
		this.audio.showDialog(2);
	}
}
