/*
 * Runnable that removes dialog 3 and then shows the unable_to_get_track_info message as a long
 * toast on the owner.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446426ErrorToast
	implements Runnable
{

	Audio446426ErrorToast(Audio446426 audio446426)
	{
		owner = audio446426;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio446426 owner;
}
