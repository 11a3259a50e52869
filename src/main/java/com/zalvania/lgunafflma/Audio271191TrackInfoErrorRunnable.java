/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info text as a
 * toast. Duration 1 is Toast.LENGTH_LONG.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271191TrackInfoErrorRunnable implements Runnable
{
  Audio271191TrackInfoErrorRunnable(Audio271191 audio271191) {
    this.owner = audio271191;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
  
  final Audio271191 owner;
}
