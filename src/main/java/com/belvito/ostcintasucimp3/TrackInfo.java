package com.belvito.ostcintasucimp3;

/**
 * The tags of an audio file, as shown in the track info dialog.
 */
public class TrackInfo {
    public String title, artist, album, year, description;
}
