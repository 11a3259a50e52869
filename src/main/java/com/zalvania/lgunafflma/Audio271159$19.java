/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271159$19 implements Runnable {

    final Audio271159 outer;

    Audio271159$19(Audio271159 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
