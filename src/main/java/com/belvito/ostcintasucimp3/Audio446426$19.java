package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446426$19
	implements Runnable
{

	Audio446426$19(Audio446426 audio446426)
	{
		this$0 = audio446426;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio446426 this$0;
}
