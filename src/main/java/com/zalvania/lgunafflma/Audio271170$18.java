/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and description. The other
 * track-info fields are blanked and both the loader and the item are cleared.
 */
package com.zalvania.lgunafflma;

final class Audio271170$18 implements Runnable {

	final Audio271170 this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoLoader = null;
		this$0.trackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// The scroll offset restarts at 0 for each item shown.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio271170$18(Audio271170 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$item = audioitem;
	}
}
