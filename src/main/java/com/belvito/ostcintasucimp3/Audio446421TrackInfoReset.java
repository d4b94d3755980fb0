/*
 * Runnable that drops dialog 3 and clears trackInfoTask and pendingItem. It fills the track-info
 * fields from the item alone, leaves artist, album, year and shoutcast empty, resets scroll to 0
 * and shows dialog 2.
 */
package com.belvito.ostcintasucimp3;

final class Audio446421TrackInfoReset implements Runnable {
  final Audio446421 owner;

  final AudioItem item;

  Audio446421TrackInfoReset(Audio446421 paramAudio446421, AudioItem paramAudioItem) {
    this.owner = paramAudio446421;
    this.item = paramAudioItem;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }

}
