/*
 * Removes dialog 3 and shows unable_to_get_track_info as a long toast, since 1 is
 * Toast.LENGTH_LONG.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271225$19 implements Runnable {
    final Audio271225 audio;

    Audio271225$19(Audio271225 audioservice) {
        this.audio = audioservice;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
