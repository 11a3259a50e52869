/*
 * Closes dialog 3 and shows the track-info failure message as a long toast.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271184$19 implements Runnable {
  final Audio271184 this$0;
  
  Audio271184$19(Audio271184 audio271184) {
    this.this$0 = audio271184;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
