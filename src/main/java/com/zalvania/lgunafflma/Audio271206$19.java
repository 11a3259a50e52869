/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final com.zalvania.lgunafflma.Audio271206 activity;

	TrackInfoErrorRunnable(Audio271206 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
