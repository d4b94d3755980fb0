/*
 * Fallback Runnable for screen 446416. After removing dialog 3 and calling access$5300 and
 * access$5500, it shows dialog 2 with only the item's title and description. Every looked-up field
 * is blank.
 */
package com.belvito.ostcintasucimp3;

final class Audio446416TrackInfoReset implements Runnable {
   final Audio446416 owner;
   final AudioItem item;

   Audio446416TrackInfoReset(Audio446416 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audio446416.access$5300(this.owner);
      Audio446416.access$5500(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Audio446416.access$5100(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
