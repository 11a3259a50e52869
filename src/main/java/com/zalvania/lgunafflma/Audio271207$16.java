/*
 * Track info callback for one AudioItem: it forwards track info to Audio271207.access$3300 and
 * stores messages whose code is -3 or -1.
 */
package com.zalvania.lgunafflma;

final class Audio271207$16
		implements StreamInfoTask.TrackCallback {
	final Audio271207 audio;
	final AudioItem item;

	Audio271207$16(
			Audio271207 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo2 trackInfo) {
		Audio271207.access$3300(audio, item, trackInfo);
	}

	@Override
	public void onMessage(String message, int code)
    {
      // Any other code leaves streamMessage unchanged.
      if (code != -3 && code != -1)
        return;
      audio.streamMessage = message;
    }
}
