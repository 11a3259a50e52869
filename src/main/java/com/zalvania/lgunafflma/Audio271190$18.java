/*
 * Runnable that removes dialog 3, stops the time blink and opens dialog 2 showing only the item's
 * title and description, with artist, album, year and shoutcast cleared to empty strings.
 */
package com.zalvania.lgunafflma;

// Inner class of Audio271190
final class Audio271190$18 implements Runnable {

	Audio271190$18(Audio271190 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTimeBlink();
		activity.resetTrackInfoText();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio271190 activity;
	final AudioItem item;
}
