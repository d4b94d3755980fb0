/*
 * Routes one item's metadata result to Audio446414.showTrackInfo. On error it stores the returned
 * text in lastBadHtml when the code is -3 or -1, and ignores other codes.
 */
package com.belvito.ostcintasucimp3;

final class Audio446414MetadataCallback implements MetadataTask.ResultCallback {
   final Audio446414 owner;
   final AudioItem item;

   Audio446414MetadataCallback(Audio446414 activity, AudioItem item) {
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void onError(String html, int errorCode) {
      if (errorCode == -3 || errorCode == -1) {
         this.owner.lastBadHtml = html;
      }

   }

   @Override
   public final void onResult(TrackInfo2 info) {
      this.owner.showTrackInfo(this.item, info);
   }
}
