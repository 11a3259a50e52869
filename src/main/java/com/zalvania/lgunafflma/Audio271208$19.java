/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271208$19 implements Runnable {
	Audio271208$19(final Audio271208 _outer) {
		this.outer = _outer;
	}

	final Audio271208 outer;

	@Override
    public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
