/*
 * Removes dialog 3 from the owner and shows a long toast with unable_to_get_track_info; because it
 * touches the UI, it must run on the UI thread.
 */
package com.belvito.ostcintasucimp3;

import android.widget.Toast;

final class Audio446443ErrorToast implements Runnable {
   final Audio446443 owner;

   Audio446443ErrorToast(Audio446443 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
   }
}
