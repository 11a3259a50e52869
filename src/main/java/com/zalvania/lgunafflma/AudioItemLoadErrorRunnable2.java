/*
 * Closes dialog 3 on the Audio271156 screen and shows a long toast saying the track info could not
 * be fetched.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class AudioItemLoadErrorRunnable2 implements Runnable {

    AudioItemLoadErrorRunnable2(Audio271156 screen) {
        outer = screen;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio271156 outer;
}
