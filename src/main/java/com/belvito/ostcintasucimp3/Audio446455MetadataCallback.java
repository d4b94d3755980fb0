/*
 * Passes a metadata task's outcome for one item to Audio446455: a result goes to showTrackInfo,
 * and codes -3 and -1 store the page text.
 */
package com.belvito.ostcintasucimp3;

final class Audio446455MetadataCallback implements MetadataTask.ResultCallback
{
	final Audio446455 audio;
	final AudioItem item;

	Audio446455MetadataCallback(final Audio446455 owner, final AudioItem item) {
		super();
		this.audio = owner;
		this.item = item;
	}

	@Override
	public final void onError(final String lastHtml, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.audio.lastBadHtml = lastHtml;
		}
	}

	@Override
	public final void onResult(final TrackInfo2 downloadResult) {
		this.audio.showTrackInfo(this.item, downloadResult);
	}

}
