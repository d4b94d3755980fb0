package com.belvito.ostcintasucimp3;

final class Audio446434$16 implements MetadataTask.ResultCallback {
    final Audio446434 this$0;
    final AudioItem val$ti;

    Audio446434$16(Audio446434 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$ti = item;
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        // Only codes -1 and -3 keep the returned html in lastBadHtml; every other code is ignored.
        switch(errorCode) {
            case -1:
            case -3: {
                this.this$0.lastBadHtml = badHtml;
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        // Hands the item and its metadata result to the activity's showTrackInfo.
        this.this$0.showTrackInfo(this.val$ti, result);
    }
}
