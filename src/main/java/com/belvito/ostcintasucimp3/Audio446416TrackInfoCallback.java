/*
 * Delivers one item's TrackInfo to screen 446416. It removes dialog 3, fills title and description
 * from the item, and takes artist, album and year from info or blanks them when info is null.
 * Shoutcast is always cleared. The access$5300, access$5100 and access$5500 calls run in this
 * order around those writes, before showDialog(2).
 */
package com.belvito.ostcintasucimp3;

final class Audio446416TrackInfoCallback implements TrackInfoCallback {
   final Audio446416 owner;
   final AudioItem item;

   Audio446416TrackInfoCallback(Audio446416 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      Audio446416.access$5300(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      if(info != null) {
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
      Audio446416.access$5100(this.owner);
      this.owner.showingTrackInfo = true;
      Audio446416.access$5500(this.owner);
      this.owner.showDialog(2);
   }
}
