/*
 * Removes dialog 3, releases the track-info wake lock and shows the unable_to_get_track_info
 * string in a long toast, with the owner as its context.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271202$19 implements Runnable {
    Audio271202$19(Audio271202 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.releaseTrackInfoWakeLock();
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio271202 owner;
}
