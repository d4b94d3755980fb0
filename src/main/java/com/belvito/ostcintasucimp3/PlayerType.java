package com.belvito.ostcintasucimp3;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
