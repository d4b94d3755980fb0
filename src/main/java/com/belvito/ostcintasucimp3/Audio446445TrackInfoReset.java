/*
 * Runnable that shows dialog 2 for one item without a lookup result, clearing the pending task and
 * item first.
 */
package com.belvito.ostcintasucimp3;

final class Audio446445TrackInfoReset implements Runnable {
    final Audio446445 owner;

    final AudioItem item;

    Audio446445TrackInfoReset(final Audio446445 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's own title and description. All other fields are
        // blank.
        this.owner.removeDialog(3);
        // Both the task and pendingItem are cleared before any field is written.
        this.owner.trackInfoTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll position goes back to 0, and showingTrackInfo is set before showDialog(2)
        // runs, as in the track-info callback.
        this.owner.trackInfoScrollY = 0;
        final Audio446445 owner = this.owner;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
