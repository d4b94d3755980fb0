/*
 * Removes dialog 3 from Audio446451 first, then shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446451ErrorToast implements Runnable {
  final Audio446451 outer;
  Audio446451ErrorToast(final Audio446451 outer) {
    this.outer = outer;
  }
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
