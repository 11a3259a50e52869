/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying track info could not be
 * fetched.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements java.lang.Runnable {
ShowTrackInfoErrorTask(Audio271212 paramAudio)
{
	owner = paramAudio;
}

@Override
public final void run()
{
	owner.removeDialog(3);
	Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
}

final Audio271212 owner;
}
