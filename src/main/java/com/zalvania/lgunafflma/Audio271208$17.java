/*
 * Fills the outer object's track-info fields from the item and the fetched metadata, marks the
 * info as showing, and opens dialog 2 once dialog 3 is removed.
 */
package com.zalvania.lgunafflma;

final class Audio271208$17 implements TrackMetadataCallback {
	Audio271208$17(final Audio271208 _outer, final AudioItem item) {
		this.outer = _outer;
		this.item = item;
	}

	final Audio271208 outer;
	
	final AudioItem item;

	@Override
    public final void onMetadata(final TrackMetadata trackInfo) {
		this.outer.removeDialog(3);
		Audio271208.access$5300(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// Null metadata leaves artist, album and year blank, so dialog 2 still opens with only the
		// item's title and description.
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
		Audio271208.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		Audio271208.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
