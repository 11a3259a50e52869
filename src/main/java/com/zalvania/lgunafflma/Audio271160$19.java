/*
 * Removes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG, saying track info could
 * not be fetched.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271160$19 implements Runnable {
	final Audio271160 this$0;

	Audio271160$19(Audio271160 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
				1).show();
	}
}
