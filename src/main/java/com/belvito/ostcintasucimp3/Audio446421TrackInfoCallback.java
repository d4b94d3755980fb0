/*
 * Runs when a track-info lookup for one item ends. It removes dialog 3 and clears trackInfoTask
 * and pendingItem. Title and description come from the item, and scroll is reset to 0 before
 * dialog 2 is shown.
 */
package com.belvito.ostcintasucimp3;

/**
 * Fills in the track info from the loaded result and shows the track info dialog.
 */
final class Audio446421TrackInfoCallback implements TrackInfoCallback {
  final Audio446421 owner;

  final AudioItem item;

  Audio446421TrackInfoCallback(Audio446421 paramAudio446421, AudioItem paramAudioItem) {
    this.owner = paramAudio446421;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings rather than null.
    if (info != null) {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.pendingItem = null;
    this.owner.showDialog(2);
  }

}
