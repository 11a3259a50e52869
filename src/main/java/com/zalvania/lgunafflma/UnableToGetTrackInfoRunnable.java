/*
 * Dismisses a dialog on the activity and shows a toast saying track info could not be obtained.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio271218 activity;

	UnableToGetTrackInfoRunnable( final Audio271218 activity )
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog( 3 );
		Toast.makeText( activity, R.string.unable_to_get_track_info, 1 ).show();
	}
}
