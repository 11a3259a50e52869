/*
 * Fills the Audio271207 track fields from a looked-up TrackInfo, or with blanks when it is null,
 * then marks track info as loaded and replaces dialog 3 with dialog 2.
 */
package com.zalvania.lgunafflma;

final class Audio271207$17
		implements TrackInfoCallback {
	final Audio271207 audio;
	final AudioItem item;

	Audio271207$17(Audio271207 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.disableUserInterface();
		audio.trackTitle = item.title;
		// Title and location always come from the item; only artist, album and genre depend on the
		// lookup.
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackGenre = trackInfo.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackLocation = item.location;
		audio.checkTrackInfo();
		audio.trackInfoLoaded = true;
		audio.enableUsetInterface();
		audio.showDialog(2);
	}
}
