package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446455$19 implements Runnable
{
	final Audio446455 audio;

	Audio446455$19(final Audio446455 this$0) {
		super();
		this.audio = this$0;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// Dialog 3 is closed first; 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}

}
