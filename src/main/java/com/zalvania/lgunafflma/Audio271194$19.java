/*
 * Removes dialog 3 and shows a toast with duration 1, the value of Toast.LENGTH_LONG.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271194$19 implements Runnable {
	final Audio271194 outer;

	Audio271194$19(Audio271194 audio271194) {
		outer = audio271194;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
