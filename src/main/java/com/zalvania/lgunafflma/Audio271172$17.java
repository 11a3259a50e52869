/*
 * Handles the track info for one AudioItem: it closes dialog 3, fills the track-info fields from
 * the item's title and description and from trackInfo, then shows dialog 2.
 */
package com.zalvania.lgunafflma;

final class Audio271172$17 implements TrackInfoCallback
{
		final Audio271172 audio;
		final AudioItem item;

		Audio271172$17(Audio271172 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo)
		{
			audio.removeDialog(3);
			audio.clearShoutcastProperty();
			audio.trackInfoTitle = item.title;

			// A null trackInfo blanks artist, album and year, so values from an earlier track do
			// not remain in dialog 2.
			if ((trackInfo != null))
			{
				audio.trackInfoArtist = trackInfo.artist;
				audio.trackInfoAlbum = trackInfo.album;
				audio.trackInfoYear = trackInfo.year;
			}
			else
			{
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}

			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.updateCaptionOnUIThread();
			audio.showingTrackInfo = true;
			audio.updateControls();
			audio.showDialog(2);
		}
	}
