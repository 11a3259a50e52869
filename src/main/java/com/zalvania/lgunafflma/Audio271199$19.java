/*
 * Closes dialog 3 and shows a toast with the unable_to_get_track_info text; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271199$19 implements Runnable {
    final Audio271199 owner;

    Audio271199$19(Audio271199 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
