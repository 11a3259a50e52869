/*
 * Track callback bound to one audio item: it passes track info to its Audio271213 through
 * access$3300, and for status codes -1 and -3 it records the URL in lastBadUrl.
 */
package com.zalvania.lgunafflma;

final class Audio271213$16 implements TrackInfoRequest.TrackCallback {
	final AudioItem item;
	final Audio271213 outer;

	Audio271213$16(Audio271213 audio, AudioItem audioItem)
	{
		super();
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		Audio271213.access$3300(this.outer, this.item, trackInfo);
	}

	@Override
	public final void onStatus(String url, int code)
	{
		switch (code)
		{
		default:
			return;
		case 0:
			return;
		// Only these two codes record the URL. Code 0, code -2 and any other code change nothing.
		case -1:
		case -3:
			this.outer.lastBadUrl = url;
			return;
		case -2:
		}
	}
}
