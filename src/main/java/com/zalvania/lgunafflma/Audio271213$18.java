/*
 * Runnable that shows dialog 2 for one item using only its title and description. It blanks the
 * artist, album, year and shoutcast fields and calls access$5500 before those fields are set.
 */
package com.zalvania.lgunafflma;

final class Audio271213$18 implements Runnable {
	final AudioItem item;
	final Audio271213 outer;

	Audio271213$18(Audio271213 audio, AudioItem audioItem)
	{
		super();
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Audio271213.access$5300(this.outer);
		Audio271213.access$5500(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio271213.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
