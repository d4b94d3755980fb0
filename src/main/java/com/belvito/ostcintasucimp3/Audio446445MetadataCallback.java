/*
 * Passes a metadata task's outcome for one item to Audio446445: a result goes to showTrackInfo,
 * and an error stores the page text.
 */
package com.belvito.ostcintasucimp3;

final class Audio446445MetadataCallback implements MetadataTask.ResultCallback {
    final Audio446445 owner;

    final AudioItem item;

    Audio446445MetadataCallback(final Audio446445 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Any other code is dropped, so lastBadHtml keeps its earlier value.
        if (n == -3 || n == -1) {
            this.owner.lastBadHtml = s;
        }
    }
}
