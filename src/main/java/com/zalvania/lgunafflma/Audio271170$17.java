/*
 * When track info arrives, closes dialog 3, fills the owner's track-info fields from the stored
 * item and the result, and then shows dialog 2.
 */
package com.zalvania.lgunafflma;

final class Audio271170$17 implements TrackInfoCallback {

	final Audio271170 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.trackInfoLoader = null;
		this$0.trackInfoTitle = val$item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.trackInfoItem = null;
		this$0.showDialog(2);
	}

	Audio271170$17(Audio271170 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$item = audioitem;
	}
}
