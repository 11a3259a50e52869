/*
 * Fills the activity's track-info fields once info arrives and swaps dialog 3 for dialog 2. The
 * title and description always come from the audio item.
 */
package com.zalvania.lgunafflma;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio271158 activity;
	final AudioItem item;	

	TrackInfoLoadedListener(Audio271158 act, AudioItem ai)
	{
		activity = act;
		item = ai;
		
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.loadAudioInfoControlsView();
		activity.trackInfoTitle = item.title;

		// A null result is treated as nothing found, so the three fields are cleared rather than
		// keeping values from an earlier track.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}

		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.setTrackInfoTextSize();		

		activity.showingTrackInfo = true;
		activity.setImageButtonsTrackInfo();
		activity.showDialog(2);
	}
}
