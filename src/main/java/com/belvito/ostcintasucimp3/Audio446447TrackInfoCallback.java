/*
 * Fills Audio446447's track info fields from a finished lookup for one item, clears pendingTask
 * and pendingItem, and opens dialog 2 after removing dialog 3.
 */
package com.belvito.ostcintasucimp3;

final class Audio446447TrackInfoCallback implements TrackInfoCallback {
	
	final Audio446447 activity;
	final AudioItem item;
	
	Audio446447TrackInfoCallback(Audio446447 activity, AudioItem item) {
		this.activity = activity;

		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		activity.removeDialog(3);

		activity.pendingTask = null;
		
		activity.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year set to empty strings.
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// Each shown item starts with trackInfoScrollY at 0.
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		
		activity.showDialog(2);
	}

}
