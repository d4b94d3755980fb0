/*
 * Runnable bound to one Audio446455 and item that fills the track-info fields from the item alone,
 * blanking artist, album, year and shoutcast, and then shows dialog 2.
 */
package com.belvito.ostcintasucimp3;

final class Audio446455TrackInfoReset implements Runnable
{
	final Audio446455 audio;
	final AudioItem item;

	Audio446455TrackInfoReset(final Audio446455 owner, final AudioItem item) {
		super();
		this.audio = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio446455.access$5300(this.audio);
		Audio446455.access$5500(this.audio);
		// The fields are set between the access$5500 and access$5100 calls.
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio446455.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

}
