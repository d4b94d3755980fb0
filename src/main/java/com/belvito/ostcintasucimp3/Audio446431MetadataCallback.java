/*
 * Listener for one item's download. onResult passes the DownloadResult, with the item, to
 * Audio446431.showTrackInfo. onFailure stores the page text in lastBadHtml for results -3 and -1
 * only.
 */
package com.belvito.ostcintasucimp3;

final class Audio446431MetadataCallback implements Downloader.ResultListener {

    final Audio446431 owner;
    final AudioItem item;

    Audio446431MetadataCallback(Audio446431 audio446431, AudioItem audioitem) {
        this.owner = audio446431;
        this.item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        this.owner.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onFailure(String badHtmlPage, int result) {
        if (result == -3 || result == -1) {
            this.owner.lastBadHtml = badHtmlPage;
        }
    }
}
