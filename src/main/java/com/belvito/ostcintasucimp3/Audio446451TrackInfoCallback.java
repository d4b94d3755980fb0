/*
 * Fills Audio446451's track info fields from a finished lookup for one item, removes dialog 3,
 * clears trackInfoTask and pendingTrackInfoItem, resets the scroll and opens dialog 2.
 */
package com.belvito.ostcintasucimp3;

final class Audio446451TrackInfoCallback implements TrackInfoCallback {
  final Audio446451 outer;
  final AudioItem item;
  Audio446451TrackInfoCallback(final Audio446451 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.trackInfoTitle = this.item.title;
    // A null result still opens dialog 2, with artist, album and year set to empty strings while
    // title and description come from the item.
    if (trackInfo != null) {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    // pendingTrackInfoItem is cleared only after every field is set, just before dialog 2 opens.
    this.outer.pendingTrackInfoItem = null;
    this.outer.showDialog(2);
  }
}
