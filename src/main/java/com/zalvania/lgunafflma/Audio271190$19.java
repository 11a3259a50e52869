/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

// Inner class of Audio271190
final class Audio271190$19 implements Runnable {

	Audio271190$19(Audio271190 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// The literal 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1)
				.show();
	}

	final Audio271190 activity;
}
