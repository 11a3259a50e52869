/*
 * Posted when track info cannot be fetched: it closes dialog 3 on the Audio271197 screen and shows
 * a long toast saying so.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio271197 audio;

    TrackInfoErrorRunnable(Audio271197 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Closes the progress dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
