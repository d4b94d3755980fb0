/*
 * Passes a metadata result for one AudioItem to the owner's showTrackInfo. On error types -3 and
 * -1 it stores the message in owner.lastBadHtml, and it ignores every other error type.
 */
package com.belvito.ostcintasucimp3;

final class Audio446443ArtworkCallback implements MetadataTask.ResultCallback {
   final Audio446443 owner;
   final AudioItem item;

   Audio446443ArtworkCallback(Audio446443 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo2 trackArt) {
      owner.showTrackInfo(item, trackArt);
   }

   @Override
   public final void onError(String errorMessage, int errorType) {
      switch (errorType) {
      case -3:
      case -1:
         owner.lastBadHtml = errorMessage;
         break;
      case -2:
      case 0:
      case 1:
      case 2:
      case 3:
      default:
         break;
      }
   }
}
