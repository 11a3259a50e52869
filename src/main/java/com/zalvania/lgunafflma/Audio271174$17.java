/*
 * Fills Audio271174's track info fields for one AudioItem from a lookup result, then refreshes the
 * views and swaps dialog 3 for dialog 2.
 */
package com.zalvania.lgunafflma;

final class Audio271174$17 implements com.zalvania.lgunafflma.TrackInfoCallback {
	final Audio271174 this$0;
	final AudioItem val$user;

	Audio271174$17(Audio271174 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$user = item;
	}

	@Override
	public final void onResult(TrackInfo info) {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.trackInfoTitle = this.val$user.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// instead.
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$user.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.refreshTrackInfoState();
		this.this$0.showDialog(2);
	}
}
