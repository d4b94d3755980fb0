package com.belvito.ostcintasucimp3;

/**
 * Receives the tags of a file on the main thread; null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
