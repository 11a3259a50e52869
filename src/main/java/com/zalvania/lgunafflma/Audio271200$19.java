/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast
 * (duration 1).
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271200$19 implements Runnable {
    final Audio271200 outer;

    Audio271200$19(Audio271200 this$0) {
        outer = this$0;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
