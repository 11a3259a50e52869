/*
 * Removes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class TrackInfoFailureRunnable
    implements Runnable
{

    final Audio271178 owner;

    TrackInfoFailureRunnable(Audio271178 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
