/*
 * Passes a metadata task's outcome for one item to Audio446447: a result goes to showTrackInfo
 * with the stored item, and an error may store the page text in lastBadHtml.
 */
package com.belvito.ostcintasucimp3;

final class Audio446447MetadataCallback implements MetadataTask.ResultCallback {
	
	final Audio446447 activity;
	final AudioItem item;
	
	Audio446447MetadataCallback(Audio446447 activity, AudioItem item) {
		this.activity = activity;

		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 info2) {
		activity.showTrackInfo(item, info2);
	}
	
	@Override
	public final void onError(String href, int failureCode) {
		// Only failure codes -3 and -1 keep the source.
		if (failureCode != -3 && failureCode != -1) {
			return;
		}
		activity.lastBadHtml = href;
	}
	
}
