/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast over the owner.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271185$19
  implements Runnable
{
  final Audio271185 owner;

  Audio271185$19(Audio271185 owner) {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
