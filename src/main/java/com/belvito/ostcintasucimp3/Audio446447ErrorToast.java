/*
 * Removes dialog 3 from Audio446447 first, then shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446447ErrorToast implements Runnable {
	
	final Audio446447 activity;
	
	Audio446447ErrorToast(Audio446447 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
