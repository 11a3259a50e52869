/*
 * Listener for a MetadataTask2 result: a result goes with the item to owner.showTrackInfo, and
 * error codes -1 or -3 store the error string in owner.lastBadHtml.
 */
package com.zalvania.lgunafflma;

final class AudioItemCallback implements MetadataTask2.ResultListener {
	AudioItemCallback(Audio271212 paramAudio, AudioItem paramAudioItem)
	{
		owner = paramAudio;
		item = paramAudioItem;
	}

	@Override
	public final void onResult(LoadResult paramLoadResult)
	{
		owner.showTrackInfo(item, paramLoadResult);
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		switch (paramInt) {
			case - 1:
			case - 3:
			owner.lastBadHtml = paramString;
			default:
			break;
		}
	}

	final Audio271212 owner;
	final AudioItem item;
}
