/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271172$19 implements Runnable
{
		final Audio271172 audio;

		Audio271172$19(Audio271172 audio)
		{
			this.audio = audio;
		}

		@Override
		public final void run()
		{
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
