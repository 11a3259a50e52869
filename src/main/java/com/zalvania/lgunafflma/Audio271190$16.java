/*
 * Forwards stream track info for one item to the activity for display; an error with code -3 or -1
 * stores the reported string as the activity's last bad URL.
 */
package com.zalvania.lgunafflma;

// Inner class of Audio271190
final class Audio271190$16 implements StreamInfoTask.TrackCallback {

	Audio271190$16(Audio271190 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo2) {
		activity.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1)
			activity.lastBadUrl = s;
	}
	
	final Audio271190 activity;
	final AudioItem item;
}
