/*
 * Runnable that removes dialog 3 on the owner and shows a toast saying the track info could not be
 * fetched.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable
{
    final Audio271183 owner;
    TrackInfoFailureTask(Audio271183 audio271183)
    {
        owner = audio271183;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
