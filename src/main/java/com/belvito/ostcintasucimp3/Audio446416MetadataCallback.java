/*
 * Routes one item's metadata result, with the item, to a static accessor of Audio446416. On error
 * it stores the text in lastBadHtml for codes -3 and -1 and ignores the others.
 */
package com.belvito.ostcintasucimp3;

final class Audio446416MetadataCallback implements MetadataTask.ResultCallback {
   final Audio446416 owner;
   final AudioItem item;

   Audio446416MetadataCallback(Audio446416 activity, AudioItem item) {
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
      Audio446416.access$3300(this.owner, this.item, info);
   }
}
