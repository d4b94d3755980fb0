/*
 * Passes the result of a MetadataTask for one AudioItem to the Audio446464 activity. A successful
 * result goes to showTrackInfo; an error may keep the returned HTML.
 */
package com.belvito.ostcintasucimp3;

final class ArtworkCallback implements MetadataTask.ResultCallback {

    private final Audio446464 activity;

    private final AudioItem item;

    ArtworkCallback(final Audio446464 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(final String html, final int status) {
        // Only status -1 or -3 stores the HTML in lastBadHtml. Status -2 and any other value leave
        // it as it was.
        switch (status) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                break;
            case -2:
            default:
                break;
        }
    }
}
