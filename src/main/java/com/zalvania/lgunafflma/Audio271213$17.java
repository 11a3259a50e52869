/*
 * Track info callback that removes dialog 3, fills the outer object's track-info fields from the
 * item's title and description and from the received artist, album and year, and sets
 * showingTrackInfo before showing dialog 2.
 */
package com.zalvania.lgunafflma;

final class Audio271213$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audio271213 outer;

	Audio271213$17(Audio271213 audio, AudioItem audioItem)
	{
		super();
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		Audio271213.access$5300(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio271213.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		Audio271213.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
