/*
 * Passes a metadata result for one AudioItem to Audio271172's UI-thread handler; for error codes
 * -3 and -1 it keeps the HTML in lastBadHtml.
 */
package com.zalvania.lgunafflma;

final class Audio271172$16 implements MetadataTask2.ResultListener
{
		final Audio271172 audio;
		final AudioItem item;

		Audio271172$16(Audio271172 audio, AudioItem item)
		{
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onResult(final LoadResult result)
		{
			audio.handleLoadResultOnUIThread(item, result);
		}

		@Override
		public final void onError(String html, int errorCode)
		{
			switch (errorCode)
			{
				case -3:
				case -1:
					audio.lastBadHtml = html;
			}
		}
	}
