package com.belvito.ostcintasucimp3;

/**
 * Bound to one item; a successful download goes straight to showTrackInfo for it.
 */
final class Audio446431$16 implements Downloader.ResultListener {

    final Audio446431 this$0;
    final AudioItem val$item;

    Audio446431$16(Audio446431 audio446431, AudioItem audioitem) {
        this.this$0 = audio446431;
        this.val$item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        this.this$0.showTrackInfo(this.val$item, downloadResult);
    }

    @Override
    public final void onFailure(String badHtmlPage, int result) {
        // Only result codes -3 and -1 keep the returned page in lastBadHtml. Other failures are
        // dropped.
        if (result == -3 || result == -1) {
            this.this$0.lastBadHtml = badHtmlPage;
        }
    }
}
