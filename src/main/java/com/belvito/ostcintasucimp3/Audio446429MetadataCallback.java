/*
 * Forwards one item's metadata result to Audio446429.showTrackInfo. An error keeps its html in
 * lastBadHtml when the code is -3 or -1; other codes return with nothing stored.
 */
package com.belvito.ostcintasucimp3;

final class Audio446429MetadataCallback implements MetadataTask.ResultCallback {
	final Audio446429		audio;
	final AudioItem		item;
	
	  Audio446429MetadataCallback(Audio446429 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }
	
    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this.audio.lastBadHtml = html;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        this.audio.showTrackInfo(this.item, info);
    }
}
