/*
 * Shows the track-info dialog for an item without any fetched details. It fills the same owner
 * fields as a successful lookup does.
 */
package com.zalvania.lgunafflma;

final class Audio271161$18 implements Runnable
{
	Audio271161$18(Audio271161 audio271161, AudioItem audioitem)
	{
		owner = audio271161;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Update the dialog and show it
		owner.removeDialog(3);
		Audio271161.clearTrackInfoState(owner);
		owner.trackInfoTitle = item.title;
		// Artist, album and year are always blank here, because no track info reaches this path.
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio271161.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio271161.refreshTrackInfoDialog(owner);
		owner.showDialog(2); // Show it
	}

	final Audio271161 owner;
	final AudioItem item;
}
