/*
 * Runnable that fills the Audio271207 track fields from the item's title and location only, leaves
 * the other fields blank, and replaces dialog 3 with dialog 2.
 */
package com.zalvania.lgunafflma;

final class Audio271207$18 implements Runnable {
	final Audio271207 audio;
	final AudioItem item;

	Audio271207$18(Audio271207 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.disableUserInterface();
		// The interface is enabled again right after being disabled, before the fields are set.
		audio.enableUsetInterface();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackLocation = item.location;
		audio.checkTrackInfo();
		audio.trackInfoLoaded = true;
		audio.showDialog(2);
	}
}
