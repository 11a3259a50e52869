/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio271179 owner;
    
    TrackInfoErrorRunnable(Audio271179 _owner)
    {
        owner = _owner;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
