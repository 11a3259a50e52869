/*
 * Fills the activity's track-info fields when a track info result arrives, then refreshes album
 * art and metadata, starts a metadata lookup and replaces one dialog with another.
 */
package com.zalvania.lgunafflma;

final class TrackInfoDialogListener implements TrackInfoListener
{
	final Audio271218 activity;

	TrackInfoDialogListener( final Audio271218 activity, final AudioItem audioItem )
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo( final TrackInfo trackinfo_from_shoutcast )
	{
		activity.removeDialog( 3 );
		activity.updateAlbumArt();
		activity.trackInfoTitle = audioItem.title;
		// A null result blanks artist, album and year, so values from the previous track are not
		// shown.
		if ( trackinfo_from_shoutcast != null ) {
			activity.trackInfoArtist = trackinfo_from_shoutcast.artist;
			activity.trackInfoAlbum = trackinfo_from_shoutcast.album;
			activity.trackInfoYear = trackinfo_from_shoutcast.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;

		activity.lookForCurrentAudioItemMetadataIfNetworkAvailable();

		activity.showingTrackInfo = true;
		// Called after the fields are set, whereas ShowTrackInfoRunnable calls updateMetadata
		// before setting them.
		activity.updateMetadata();
		activity.showDialog( 2 );
	}

	private final AudioItem audioItem;

}
