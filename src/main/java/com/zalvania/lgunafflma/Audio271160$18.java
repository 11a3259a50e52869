/*
 * Shows the track-info dialog for an item without fetched details. It removes dialog 3 and calls
 * access$5300 and access$5500. It then takes only the item's title and description, leaves artist,
 * album, year and Shoutcast empty, sets showingTrackInfo and opens dialog 2.
 */
package com.zalvania.lgunafflma;

final class Audio271160$18 implements Runnable {
	final Audio271160 this$0;
	final AudioItem val$item;

	Audio271160$18(Audio271160 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio271160.access$5300(this.this$0);
		Audio271160.access$5500(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio271160.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
