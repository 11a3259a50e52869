/*
 * Takes down dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio271158 activity;

	TrackInfoErrorTask(Audio271158 act)
	{
		activity = act;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
