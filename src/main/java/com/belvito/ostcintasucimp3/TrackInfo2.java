package com.belvito.ostcintasucimp3;

/**
 * The status of a live stream as its Shoutcast server reports it.
 */
public class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    String songTitle = "";

    public String getSongTitle() {
        return songTitle;
    }

    // Stands for "no status": only the item's own title is shown
    public static TrackInfo2 empty() {
        return EMPTY;
    }
}
