/*
 * Forwards track info for one stored item to the owner's showTrackInfo. On an error it keeps the
 * error string in lastBadHtml, but only for codes -3 and -1.
 */
package com.zalvania.lgunafflma;

final class Audio271170$16 implements StreamInfoTask.TrackCallback {

	final Audio271170 this$0;
	final AudioItem val$item;
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo)
	{
		this$0.showTrackInfo(val$item, trackinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		if(i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}

	Audio271170$16(Audio271170 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$item = audioitem;
	}
}
