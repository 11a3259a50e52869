/*
 * Runnable for one item that closes dialog 3 and fills the track-info fields from the item's title
 * and description only, leaving artist, album, year and shoutcast blank, then opens dialog 2.
 */
package com.zalvania.lgunafflma;

final class Audio271208$18 implements Runnable {
	Audio271208$18(final Audio271208 _outer, final AudioItem item) {
		this.outer = _outer;
		this.item = item;
	}

	final Audio271208 outer;
	
	final AudioItem item;

	@Override
    public final void run() {
		this.outer.removeDialog(3);
		Audio271208.access$5300(this.outer);
		Audio271208.access$5500(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio271208.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
