/*
 * Callback for one item's stream lookup: it passes the track info and item to the owner for
 * display, and on certain failures stores the failing URL in the owner.
 */
package com.zalvania.lgunafflma;

final class Audio271189$16 implements StreamInfoTask.TrackCallback {
	private final Audio271189 owner;
	private final AudioItem item;
	Audio271189$16(final Audio271189 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo2 info) {
		this.owner.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(final String url, final int result) {
		// only result codes -3 and -1 are remembered
		if (result != -3
			&& result != -1)	return;
	
		// A later failure replaces any URL stored earlier.
		this.owner.lastBadHtml = url;
	}
}
