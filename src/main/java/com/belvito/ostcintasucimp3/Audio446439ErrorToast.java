/*
 * Runnable that removes dialog 3, then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446439ErrorToast
	implements Runnable
{

	final Audio446439 owner;
	
	Audio446439ErrorToast(Audio446439 mP)
	{
		owner = mP;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
