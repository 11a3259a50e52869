/*
 * Runnable that closes dialog 3 and reports that track info could not be obtained.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271207$19 implements Runnable {
	final Audio271207 audio;

	Audio271207$19(Audio271207 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
