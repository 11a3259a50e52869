/*
 * Callback that fills the activity's track info fields from a lookup result and the item's title
 * and description, then removes dialog 3 and shows dialog 2.
 */
package com.zalvania.lgunafflma;

// Inner class of Audio271190
final class Audio271190$17 implements TrackInfoCallback {

	Audio271190$17(Audio271190 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.stopTimeBlink();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than left over from an earlier track.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.resetTrackInfoText();
		activity.showDialog(2);
	}

	final Audio271190 activity;
	final AudioItem item;
}
