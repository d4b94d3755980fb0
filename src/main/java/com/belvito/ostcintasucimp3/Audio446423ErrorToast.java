/*
 * Failure Runnable for screen 446423. It drops managed dialog 3 so a later showDialog(3) rebuilds
 * it, then shows a long toast.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446423ErrorToast
  implements Runnable
{
  final Audio446423 owner;

  Audio446423ErrorToast(Audio446423 activity)
  {
    owner = activity;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Closes dialog 3 and shows a toast.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
