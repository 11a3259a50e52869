/*
 * Shows dialog 2 in place of dialog 3 with only the item's title and description filled in,
 * setting the artist, album, year and shoutcast fields to empty strings.
 */
package com.zalvania.lgunafflma;

final class Audio271187$18 implements Runnable {
	
	final Audio271187 activity;
	final AudioItem item;
	
	Audio271187$18(Audio271187 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio271187.access$5300(activity);
		Audio271187.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio271187.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
