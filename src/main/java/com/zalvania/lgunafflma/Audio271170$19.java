/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271170$19 implements Runnable {

	final Audio271170 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio271170$19(Audio271170 audio)
	{
		this$0 = audio;
	}
}
