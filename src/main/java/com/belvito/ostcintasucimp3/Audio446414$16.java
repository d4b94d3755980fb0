package com.belvito.ostcintasucimp3;

/**
 * Forwards a metadata result to the activity and keeps the HTML only for the two error codes it
 * checks.
 */
final class Audio446414$16 implements MetadataTask.ResultCallback {
   final Audio446414 this$0;
   final AudioItem val$item;

   Audio446414$16(Audio446414 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onError(String html, int errorCode) {
      if (errorCode == -3 || errorCode == -1) {
         this.this$0.lastBadHtml = html;
      }

   }

   @Override
   public final void onResult(TrackInfo2 info) {
      this.this$0.showTrackInfo(this.val$item, info);
   }
}
