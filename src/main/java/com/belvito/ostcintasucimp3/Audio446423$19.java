package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446423$19
  implements Runnable
{
  final Audio446423 this$0;

  Audio446423$19(Audio446423 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Closes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
