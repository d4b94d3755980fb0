/*
 * Runnable that removes dialog 3, then shows a long toast with the unable_to_get_track_info string
 * on Audio446429.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446429ErrorToast implements Runnable {
	final Audio446429		audio;

	Audio446429ErrorToast(Audio446429 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
