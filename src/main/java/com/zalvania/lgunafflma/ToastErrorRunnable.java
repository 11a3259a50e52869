/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched; 1 is the value of
 * Toast.LENGTH_LONG.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class ToastErrorRunnable
  implements Runnable
{
  
  final Audio271216 audio;
  
  ToastErrorRunnable(Audio271216 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
