/*
 * Removes dialog 3 from Audio446453 first, then shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446453ErrorToast implements Runnable
{
	final Audio446453 outer;

	Audio446453ErrorToast(final Audio446453 outerParam)
	{
		this.outer = outerParam;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
