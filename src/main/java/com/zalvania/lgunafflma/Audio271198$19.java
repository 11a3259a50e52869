/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved, using the
 * activity as context.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271198$19 implements Runnable {
	final Audio271198 audio;
	
	Audio271198$19(Audio271198 audio) {
		this.audio = audio;
	}
	
	@Override
	public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
