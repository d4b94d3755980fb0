package com.belvito.ostcintasucimp3;

final class Audio446447$16 implements TrackInfoFetcher.ResultCallback {
	
	final Audio446447 activity;
	final AudioItem item;
	
	Audio446447$16(Audio446447 activity, AudioItem item) {
		this.activity = activity;

		this.item = item;
	}

	@Override
	public final void onSuccess(TrackInfo2 info2) {
		Audio446447.access$3300(activity, item, info2);
	}
	
	@Override
	public final void onFailure(String href, int failureCode) {
		// Only failure codes -3 and -1 keep the source.
		if (failureCode != -3 && failureCode != -1) {
			return;
		}
		// Only the most recent failing href is kept. Any earlier value is overwritten.
		activity.lastBadHtml = href;
	}
	
}
