/*
 * Fills the activity's track info fields from the item and the looked-up info, using empty strings
 * when the lookup gave null, then shows dialog 2 in place of dialog 3.
 */
package com.zalvania.lgunafflma;

final class Audio271187$17 implements TrackInfoCallback {
	
	final Audio271187 activity;
	final AudioItem item;
	
	Audio271187$17(Audio271187 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio271187.access$5300(activity);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is cleared even when info was found.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio271187.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio271187.access$5500(activity);
		activity.showDialog(2);
	}
}
