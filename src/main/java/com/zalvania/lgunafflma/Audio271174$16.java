/*
 * Routes a track lookup's outcome for one AudioItem back to Audio271174: a fetched result opens
 * the track info dialog for that item.
 */
package com.zalvania.lgunafflma;

final class Audio271174$16 implements com.zalvania.lgunafflma.StreamInfoTask.TrackCallback {
	final Audio271174 this$0;
	final com.zalvania.lgunafflma.AudioItem val$user;

	Audio271174$16(com.zalvania.lgunafflma.Audio271174 audio, com.zalvania.lgunafflma.AudioItem item) {
		this.this$0 = audio;
		this.val$user = item;
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 overwrite lastBadHtml; any other error code leaves it as it was.
		if (code == -3 || code == -1)
			this.this$0.lastBadHtml = html;
	}

	@Override
	public final void onFetched(com.zalvania.lgunafflma.TrackInfo2 info) {
		this.this$0.startTrackInfoDialog(this.val$user, info);
	}
}
