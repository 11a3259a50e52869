/*
 * Removes dialog 3 and shows a toast saying track info is unavailable.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271193$19
  implements Runnable
{

  Audio271193$19(Audio271193 _ref)
  {
  audio = _ref;
  }

  @Override
public void run()
  {
      audio.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  
  }

  final Audio271193 audio;
}
