package com.belvito.ostcintasucimp3;

final class Audio446439$16 implements MetadataTask.ResultCallback {

	final Audio446439 this$0;
	final AudioItem val$audioItem;
	
	Audio446439$16(Audio446439 mP, 
			AudioItem audioitem) {
		this$0 = mP;
		val$audioItem = audioitem;
	}
	
	@Override
	public final void onResult(TrackInfo2 trackinfo2) {
		this$0.showTrackInfo(val$audioItem, trackinfo2);
	}

	@Override
	public final void onError(String html, int errorType) {
		// Only error types -3 and -1 keep the returned HTML in lastBadHtml; every other error is
		// dropped.
		if ((errorType == -3) || (errorType == -1))
			this$0.lastBadHtml = html;
	}
}
