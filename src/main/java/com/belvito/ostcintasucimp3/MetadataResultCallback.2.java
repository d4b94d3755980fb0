package com.belvito.ostcintasucimp3;

final class MetadataResultCallback implements MetadataFetcher.ResultCallback {

    private final Audio446464 activity;

    private final AudioItem item;

    MetadataResultCallback(final Audio446464 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        // Passes the item captured at construction along with the fetched info.
        Audio446464.access$3300(this.activity, this.item, trackInfo);
    }

    @Override
    public final void onFailure(final String html, final int status) {
        // Codes -3 and -1 keep the returned HTML on the activity. -2 and any other code discard
        // it.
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
