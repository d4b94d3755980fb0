/*
 * Passes a metadata task's outcome for one item to its Audio446439: a result goes to
 * showTrackInfo, and only error codes -3 and -1 store the page text in lastBadHtml.
 */
package com.belvito.ostcintasucimp3;

final class Audio446439MetadataCallback implements MetadataTask.ResultCallback {

	final Audio446439 owner;
	final AudioItem item;
	
	Audio446439MetadataCallback(Audio446439 mP, 
			AudioItem audioitem) {
		owner = mP;
		item = audioitem;
	}
	
	@Override
	public final void onResult(TrackInfo2 trackinfo2) {
		owner.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String html, int errorType) {
		if ((errorType == -3) || (errorType == -1))
			owner.lastBadHtml = html;
	}
}
