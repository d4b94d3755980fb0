package com.belvito.ostcintasucimp3;

import android.content.Context;

/**
 * Player settings of the audio screens. The app has no setting for the player type, so it is
 * always STREAM.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
