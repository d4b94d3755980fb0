package com.belvito.ostcintasucimp3;

/**
 * Same outcome as a null result in Audio446447TrackInfoCallback, except access$5500 is called before the fields
 * are set.
 */
final class Audio446447TrackInfoReset implements Runnable {
	
	final Audio446447 activity;
	final AudioItem item;
	
	Audio446447TrackInfoReset(Audio446447 activity, AudioItem item) {
		this.activity = activity;

		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		Audio446447.access$5300(activity);

		Audio446447.access$5500(activity);

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		Audio446447.access$5100(activity);

		activity.showingTrackInfo = true;
		activity.showDialog(2);

	}


}
