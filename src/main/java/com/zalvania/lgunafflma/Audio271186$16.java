/*
 * Passes a fetched track result for one item to the outer Audio271186. On error, it stores the
 * detail in lastBadHtml only for status codes -3 and -1 and ignores other codes.
 */
package com.zalvania.lgunafflma;

final class Audio271186$16 implements StreamInfoTask
.TrackCallback {
	final Audio271186 outer;
	private final AudioItem item;
	
	Audio271186$16(Audio271186 _object, AudioItem _item) {
		outer = _object;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String detail, int statusCode) {
		final int HTTP_CLIENT_PROTOCOL_EXCEPTION = -3;
		final int MALFORMED_METADATA_URI = -1;
		switch (statusCode) {
		case HTTP_CLIENT_PROTOCOL_EXCEPTION:
		case MALFORMED_METADATA_URI:
			outer.lastBadHtml = detail;
			break;
		}
	}
}
