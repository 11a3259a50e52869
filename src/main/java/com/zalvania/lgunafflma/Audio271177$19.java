/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271177$19
implements Runnable {
    final Audio271177 this$0;

    Audio271177$19(final Audio271177 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The Audio271177 instance serves as the Context for the toast.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
