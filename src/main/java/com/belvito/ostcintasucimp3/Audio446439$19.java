package com.belvito.ostcintasucimp3;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a long toast; 1 is Toast.LENGTH_LONG.
 */
final class Audio446439$19
	implements Runnable
{

	final Audio446439 this$0;
	
	Audio446439$19(Audio446439 mP)
	{
		this$0 = mP;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
