/*
 * Shows the track info dialog using only the item's title and description, with artist, album,
 * year and shoutcast left empty. It resets the dialog before filling the fields rather than after.
 */
package com.zalvania.lgunafflma;

final class TrackInfoFallbackRunnable implements Runnable {
	final com.zalvania.lgunafflma.Audio271206 activity;
	final com.zalvania.lgunafflma.AudioItem item;

	TrackInfoFallbackRunnable(Audio271206 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTrackInfoLoading();
		activity.resetTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;
		activity.loadTrackInfoImage();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
