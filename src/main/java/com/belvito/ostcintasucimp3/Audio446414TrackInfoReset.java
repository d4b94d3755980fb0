/*
 * Fallback Runnable for screen 446414. It clears the pending task and item and blanks artist,
 * album, year and shoutcast. Dialog 2 then opens at scroll 0 with only the item's title and
 * description.
 */
package com.belvito.ostcintasucimp3;

final class Audio446414TrackInfoReset implements Runnable {
   final Audio446414 owner;
   final AudioItem item;

   Audio446414TrackInfoReset(Audio446414 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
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
