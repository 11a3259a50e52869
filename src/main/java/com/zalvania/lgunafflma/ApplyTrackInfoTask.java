/*
 * Runnable that closes dialog 3 on the owner, clears its loading and track-info state, fills the
 * track-info fields from the item's title and description with the other fields blank, and shows
 * dialog 2.
 */
package com.zalvania.lgunafflma;

final class ApplyTrackInfoTask implements java.lang.Runnable
{
	ApplyTrackInfoTask(Audio271212 paramAudio, AudioItem paramAudioItem)
	{
		owner = paramAudio;
		item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearLoadingState();
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio271212 owner;
	final AudioItem item;
}
