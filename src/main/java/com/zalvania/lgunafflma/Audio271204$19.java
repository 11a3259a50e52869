/*
 * Closes dialog 3 and shows a long toast using R.string.unable_to_get_track_info, with no other
 * changes to the outer state.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271204$19 implements Runnable {
    final Audio271204 outer;

    Audio271204$19(Audio271204 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

}
