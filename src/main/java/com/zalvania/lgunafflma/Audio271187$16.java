/*
 * Hands track info from a stream lookup to the activity, and on error codes -3 or -1 stores the
 * failing url in the activity's lastFailedUrl.
 */
package com.zalvania.lgunafflma;

final class Audio271187$16 implements StreamInfoTask.TrackCallback {
	
	final Audio271187 activity;
	final AudioItem item;

	Audio271187$16(Audio271187 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Audio271187.access$3300(activity, item, trackInfo);
	}

	@Override
	public final void onError(String url, int error) {
		switch (error) {
		case -3:
		case -1:
			activity.lastFailedUrl = url;
			break;
		case -2:
		default:
			break;
		}
	}
}
