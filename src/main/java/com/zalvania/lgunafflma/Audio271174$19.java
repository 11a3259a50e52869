/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.zalvania.lgunafflma;

final class Audio271174$19 implements java.lang.Runnable {
	final Audio271174 this$0;

	Audio271174$19(Audio271174 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		android.widget.Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
