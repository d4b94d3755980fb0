/*
 * Runnable holding one Audio446463 that closes dialog 3 and shows a long unable_to_get_track_info
 * toast.
 */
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
    // Dialog 3 is removed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
