/*
 * Callback for a track info request: a result is shown for the item, while errors keep their text
 * in the activity's lastBadHtml only when the code is -3 or -1.
 */
package com.zalvania.lgunafflma;

final class TrackInfoLoadCallback implements StreamInfoTask.TrackCallback {
	final com.zalvania.lgunafflma.Audio271206 activity;
	final com.zalvania.lgunafflma.AudioItem item;

	TrackInfoLoadCallback(Audio271206 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo2 trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String text, int errorCode) {
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		activity.lastBadHtml = text;
	}
}
