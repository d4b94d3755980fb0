/*
 * Runnable that removes dialog 3 and clears trackInfoTask and pendingTrackInfoItem. It then shows
 * dialog 2 with the item's title and description, empty artist, album, year and shoutcast text,
 * and scroll at 0.
 */
package com.belvito.ostcintasucimp3;

final class Audio446429TrackInfoReset implements Runnable {
	final Audio446429		audio;
	final AudioItem			item;

	Audio446429TrackInfoReset(Audio446429 audio, AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.pendingTrackInfoItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
