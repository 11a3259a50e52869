/*
 * Dismisses the track-info progress dialog and shows a long toast saying the track info could not
 * be retrieved.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271210$19 implements Runnable {
    final Audio271210 activity;


    Audio271210$19(Audio271210 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(R.id.dialog_retrieving_track_info);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
