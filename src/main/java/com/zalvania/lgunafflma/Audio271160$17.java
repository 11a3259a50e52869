/*
 * Fills the activity's track-info fields once track info arrives and then shows it. It first
 * removes dialog 3 and calls access$5300. The title and description always come from the item,
 * while artist, album and year come from the info, or become empty strings when the info is null.
 * The Shoutcast field is cleared, and the showingTrackInfo flag is set before dialog 2 opens.
 */
package com.zalvania.lgunafflma;

final class Audio271160$17 implements TrackInfoCallback {
	final Audio271160 this$0;

	final AudioItem val$item;

	Audio271160$17(Audio271160 paramAudioTabActivity,
			AudioItem paramAudioItem) {
		this.this$0 = paramAudioTabActivity;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onInfoReceived(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audio271160.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (null != trackInfo) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio271160.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio271160.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
