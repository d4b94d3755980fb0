package com.belvito.ostcintasucimp3;

/**
 * Fills the track-info fields for one item from a lookup result, then swaps dialog 3 for dialog 2.
 */
final class Audio446439$17 implements TrackInfoCallback {

	final Audio446439 this$0;
	final AudioItem val$audioItem;
	
	Audio446439$17(Audio446439 mP,
			AudioItem audioitem) {
		this$0 = mP;
		val$audioItem = audioitem;
	}
	
	@Override
	public final void onTrackInfo(
			TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$audioItem.title;
		// A null result blanks artist, album and year so values from a previously shown track do
		// not carry over.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		// Shown last, after every track-info field has been set.
		this$0.showDialog(2);
	}
}
