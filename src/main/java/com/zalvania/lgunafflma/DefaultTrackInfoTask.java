/*
 * Shows the track-info dialog using only the audio item's title and description, blanking artist,
 * album, year and shoutcast, and then swaps dialog 3 for dialog 2.
 */
package com.zalvania.lgunafflma;

final class DefaultTrackInfoTask implements Runnable {
	final Audio271158 activity;
	final AudioItem item;	

	DefaultTrackInfoTask(Audio271158 act, AudioItem ai)
	{
		activity = act;
		item = ai;
		
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.loadAudioInfoControlsView();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.setTrackInfoTextSize();		

		activity.showingTrackInfo = true;		
		activity.setImageButtonsTrackInfo();
		activity.showDialog(2);
	}
}
