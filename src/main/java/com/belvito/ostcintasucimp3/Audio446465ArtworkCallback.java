/*
 * Passes an artwork loader's outcome for one item to Audio446465: a DownloadResult goes to
 * onArtworkDownloaded, and codes -3 and -1 store the text in lastBadHtml.
 */
package com.belvito.ostcintasucimp3;

final class Audio446465ArtworkCallback implements ArtworkLoaderTask.ResultListener {
    final Audio446465 owner;
    final AudioItem item;

    Audio446465ArtworkCallback(Audio446465 activity, AudioItem audioitem) {
       owner = activity;
       item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult) {
       owner.onArtworkDownloaded(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i) {
       if(i == -3 || i == -1)
          owner.lastBadHtml = s;
    }
}
