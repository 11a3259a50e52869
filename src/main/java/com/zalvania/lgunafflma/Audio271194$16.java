/*
 * Adapts StreamInfoTask's track callback to the outer screen for one bound AudioItem: track info
 * is shown for that item, and some errors record the failed stream.
 */
package com.zalvania.lgunafflma;

final class Audio271194$16 implements StreamInfoTask.TrackCallback {
	final Audio271194 outer;
	final AudioItem item;

	Audio271194$16(Audio271194 audio271194, AudioItem i) {
		outer = audio271194;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2) {
		outer.showTrackInfo(item, trackinfo2);
	}

	// only result codes -3 and -1 record the failed stream
	@Override
	public final void onError(String s, int i) {
		if (i != -3 && i != -1)
			return;
		outer.failedStream = s;
	}
}
