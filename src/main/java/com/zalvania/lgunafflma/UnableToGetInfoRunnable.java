/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a toast.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio271182 activity;

    UnableToGetInfoRunnable(Audio271182 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
