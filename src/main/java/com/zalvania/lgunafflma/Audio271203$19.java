/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271203$19 implements Runnable {
    final Audio271203 this$0;
    
    Audio271203$19(final Audio271203 player) {
        this.this$0 = player;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
