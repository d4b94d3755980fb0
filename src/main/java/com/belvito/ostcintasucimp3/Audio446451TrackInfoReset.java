/*
 * Opens dialog 2 for an item without looked-up data, with empty artist, album and year.
 */
package com.belvito.ostcintasucimp3;

final class Audio446451TrackInfoReset implements Runnable {
  final Audio446451 outer;
  final AudioItem item;
  Audio446451TrackInfoReset(final Audio446451 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    // stopTitleBlink and startRefreshAnimation run before the fields are set, and refreshAdapter
    // runs after them, before showingTrackInfo turns true and dialog 2 opens.
    this.outer.stopTitleBlink();
    this.outer.startRefreshAnimation();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshAdapter();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
