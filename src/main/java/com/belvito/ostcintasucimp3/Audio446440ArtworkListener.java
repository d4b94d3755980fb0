package com.belvito.ostcintasucimp3;

/**
 * Passes a download result on to Audio446440.showTrackInfoFor for the owning screen and item.
 */
final class Audio446440ArtworkListener implements ResultListener {
    final Audio446440 owner;
    final AudioItem item;

    Audio446440ArtworkListener(Audio446440 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        Audio446440.showTrackInfoFor(this.owner, this.item, result);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Only codes -3 and -1 keep the message. All other errors are dropped.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = errorMsg;
        }
    }
}
