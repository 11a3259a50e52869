/*
 * Callback bound to one Audio271208 and one AudioItem: it passes track info on with the item, and
 * on error codes -3 or -1 it keeps the returned HTML in lastBadHtml.
 */
package com.zalvania.lgunafflma;

final class Audio271208$16 implements TrackInfoFetcher.Callback {
	Audio271208$16(final Audio271208 _outer, final AudioItem item) {
		this.outer = _outer;
		this.item = item;
	}

	final Audio271208 outer;

	final AudioItem item;

	@Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
		Audio271208.access$3300(this.outer, this.item, trackInfo);
	}
	
	@Override
	public final void onError(final String html, final int httpCode) {
		if ((httpCode == -3) || (httpCode == -1)) {
			this.outer.lastBadHtml = html;
		}
	}
}
