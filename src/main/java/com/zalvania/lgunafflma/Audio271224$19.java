/*
 * Runnable that removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271224$19
implements Runnable {
    final Audio271224 outer;

    Audio271224$19(Audio271224 this$0) {
        this.outer = this$0;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
