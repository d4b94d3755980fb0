/*
 * Handles the TrackInfo result for one item on screen 446414. It closes dialog 3 and clears
 * trackInfoTask and pendingItem. It fills every details field, using empty strings when info is
 * null, and resets the scroll to 0. Then it opens dialog 2. Setting showingTrackInfo before
 * showDialog(2) keeps the flag set while the dialog is open.
 */
package com.belvito.ostcintasucimp3;

final class Audio446414TrackInfoCallback implements TrackInfoCallback {
   final Audio446414 owner;
   final AudioItem item;

   Audio446414TrackInfoCallback(Audio446414 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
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
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.pendingItem = null;
      this.owner.showDialog(2);
   }
}
