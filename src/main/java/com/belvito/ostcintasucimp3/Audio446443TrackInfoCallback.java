/*
 * When track info arrives, closes dialog 3 and clears the pending task and item. It then fills the
 * owner's track-info fields from the item and the result, and opens dialog 2 scrolled to the top.
 */
package com.belvito.ostcintasucimp3;

final class Audio446443TrackInfoCallback implements TrackInfoCallback {
   final Audio446443 owner;
   final AudioItem item;

   Audio446443TrackInfoCallback(Audio446443 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      owner.removeDialog(3);
      owner.trackInfoTask = null;
      owner.trackInfoTitle = item.title;
      // A null result still opens the dialog, with artist, album and year left empty.
      if (info != null) {
         owner.trackInfoArtist = info.artist;
         owner.trackInfoAlbum = info.album;
         owner.trackInfoYear = info.year;
      } else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.pendingItem = null;
      owner.showDialog(2);
   }
}
