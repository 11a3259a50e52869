/*
 * Resets the activity's track-info fields to what the audio item holds: the title and description,
 * with the other fields empty. It then starts a network metadata lookup and swaps one dialog for
 * another.
 */
package com.zalvania.lgunafflma;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio271218 activity;

	ShowTrackInfoRunnable( final Audio271218 activity, final AudioItem audioItem )
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog( 3 );
		activity.updateAlbumArt();
		activity.updateMetadata();
		// Clearing the other fields stops values from a previous track from showing in the dialog.
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.lookForCurrentAudioItemMetadataIfNetworkAvailable();
		activity.showingTrackInfo = true;
		activity.showDialog( 2 );
	}

	private final AudioItem audioItem;
}
