/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info text as a toast, where 1
 * is Toast.LENGTH_LONG.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271213$19 implements Runnable {
	final Audio271213 outer;

	Audio271213$19(Audio271213 audio)
	{
		super();
		this.outer = audio;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
