/*
 * Handles a StreamInfoTask lookup for one item: track info goes with the item to
 * Audio271198.access$3300, and failures with status -3 or -1 keep the HTML.
 */
package com.zalvania.lgunafflma;

final class Audio271198$16 implements StreamInfoTask.TrackCallback {
	final Audio271198 audio;
	final AudioItem item;
	
	Audio271198$16(Audio271198 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onFailure(String html, int status) {
		// Other failure statuses are ignored and leave lastBadHtml unchanged.
		if (status == -3 || status == -1) {
			audio.lastBadHtml = html;
		}
	}
	
	@Override
	public void onTrackInfo(TrackInfo2 trackInfo) {
		Audio271198.access$3300(audio, item, trackInfo);
	}
}
