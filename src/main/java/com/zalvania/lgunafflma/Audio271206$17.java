/*
 * On receiving track info, closes dialog 3, stops the loading and fills the activity's track info
 * fields from the item and the result. It then loads the image and opens dialog 2.
 */
package com.zalvania.lgunafflma;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	final com.zalvania.lgunafflma.Audio271206 activity;
	final com.zalvania.lgunafflma.AudioItem item;

	TrackInfoDialogCallback(Audio271206 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.stopTrackInfoLoading();
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;
		activity.loadTrackInfoImage();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoDialog();
		activity.showDialog(2);
	}
}
