package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446459ErrorToast implements Runnable
{
  final Audio446459 activity;

  Audio446459ErrorToast(Audio446459 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed first so it is not left showing behind the toast.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
