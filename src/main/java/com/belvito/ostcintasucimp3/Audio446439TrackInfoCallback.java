/*
 * Fills the owner's track info fields from a finished lookup for one item, then removes dialog 3
 * and opens dialog 2.
 */
package com.belvito.ostcintasucimp3;

final class Audio446439TrackInfoCallback implements TrackInfoCallback {

	final Audio446439 owner;
	final AudioItem item;
	
	Audio446439TrackInfoCallback(Audio446439 mP,
			AudioItem audioitem) {
		owner = mP;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(
			TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year set to empty strings
		// while title and description come from the item.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
