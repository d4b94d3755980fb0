package com.belvito.ostcintasucimp3;

/**
 * Formats a time in milliseconds as "m:ss" for the player's time texts.
 */
public class TimeFormatter {

    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }
}
