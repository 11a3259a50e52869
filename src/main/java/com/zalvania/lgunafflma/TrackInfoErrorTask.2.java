/*
 * Runnable that closes dialog 3 and shows a long toast saying that the track info could not be
 * fetched.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
 final Audio271176 audio;
 TrackInfoErrorTask(Audio271176 addTrackActivity) {
    this.audio = addTrackActivity;
 }
 @Override
 public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
}
