/*
 * Has the same effect as the track-info callback given a null result. Dialog 3 is closed, the
 * artist, album, year and Shoutcast fields are emptied, the title and description come from the
 * item, and dialog 2 opens at scroll 0.
 */
package com.belvito.ostcintasucimp3;

final class Audio446443TrackInfoReset implements Runnable {
   final Audio446443 owner;
   final AudioItem item;

   Audio446443TrackInfoReset(Audio446443 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      owner.trackInfoTask = null;
      owner.pendingItem = null;
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
