package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446463ErrorToast
  implements Runnable
{
  final Audio446463 owner;

  Audio446463ErrorToast(Audio446463 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
