/*
 * Shows dialog 2 with only the item's title and description, after closing dialog 3 and blanking
 * the artist, album, year and shoutcast fields. This matches the null-trackInfo path in
 * Audio271172$17, except that updateControls runs before the fields are set.
 */
package com.zalvania.lgunafflma;

final class Audio271172$18 implements Runnable
{
		final Audio271172 audio;
		final AudioItem item;

		Audio271172$18(Audio271172 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run()
		{
			audio.removeDialog(3);
			audio.clearShoutcastProperty();
			audio.updateControls();
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.updateCaptionOnUIThread();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}
