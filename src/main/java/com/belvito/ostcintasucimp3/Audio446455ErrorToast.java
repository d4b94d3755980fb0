/*
 * Runnable holding one Audio446455 that closes dialog 3 and shows a long unable_to_get_track_info
 * toast.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446455ErrorToast implements Runnable
{
	final Audio446455 audio;

	Audio446455ErrorToast(final Audio446455 owner) {
		super();
		this.audio = owner;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
