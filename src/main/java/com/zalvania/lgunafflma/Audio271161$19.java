/*
 * Closes dialog 3 and reports with a toast that the track info could not be fetched.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271161$19 implements Runnable {

    Audio271161$19(Audio271161 audio271161) {
        owner = audio271161;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                1).show();
    }

    final Audio271161 owner;
}
