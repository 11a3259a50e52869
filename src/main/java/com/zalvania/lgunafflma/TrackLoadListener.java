/*
 * Passes a load result to the activity together with the item it was created for. On error codes
 * -3 and -1 it stores the HTML in lastBadHtml, and it ignores other codes.
 */
package com.zalvania.lgunafflma;

final class TrackLoadListener implements TrackLoader.ResultListener {
	final Audio271158 activity;
	final AudioItem item;	

	TrackLoadListener(Audio271158 act, AudioItem ai)
	{
		activity = act;
		item = ai;
		
	}

	@Override
	public final void onResult(LoadResult result) {
		activity.onTrackLoaded(item, result);
	}

	@Override
	public final void onError(String html, int error) {
		switch (error) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
		}
	}
}
