/*
 * Failure-path Runnable bound to one Audio446411 screen. Toast.makeText needs a looper thread, so
 * it is meant to run on the main thread.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446411ErrorToast
    implements Runnable
{

    Audio446411ErrorToast(Audio446411 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio446411 audio;
}
