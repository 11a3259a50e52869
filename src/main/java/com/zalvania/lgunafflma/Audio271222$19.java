/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final 
class Audio271222$19 implements Runnable
{
    final Audio271222 outer;

    Audio271222$19(Audio271222 outer) {
    	this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(
            outer,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG)
            .show();
    }
}
