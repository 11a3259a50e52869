/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271187$19 implements Runnable {
	
	final Audio271187 activity;
	
	Audio271187$19(Audio271187 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
