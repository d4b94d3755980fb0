/*
 * Runnable that removes dialog 3 from the owning activity, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446421ErrorToast implements Runnable {
  final Audio446421 owner;

  Audio446421ErrorToast(Audio446421 paramAudio446421) {
  	this.owner = paramAudio446421;

  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
