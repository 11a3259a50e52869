/*
 * Runnable that removes dialog 3 from the Audio271175 activity and shows a long toast saying track
 * info could not be obtained.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio271175 outer;

    TrackInfoErrorToast(final Audio271175 trackViewActivity) {
        outer = trackViewActivity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
