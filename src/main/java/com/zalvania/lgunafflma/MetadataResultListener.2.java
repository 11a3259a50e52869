/*
 * Forwards metadata results for one audio item to the activity; on an error it keeps the returned
 * HTML in lastBadHtml, but only for result codes -3 and -1.
 */
package com.zalvania.lgunafflma;

final class MetadataResultListener implements MetadataLoader.ResultListener
{
	final Audio271218 activity;
	final AudioItem audioItem;

	MetadataResultListener( final Audio271218 activity, final AudioItem audioItem )
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult( final LoadResult result )
	{
		activity.updateMetadata( audioItem, result );
	}

	@Override
	public final void onError( final String html, final int result_code )
	{
		// only these result codes keep the returned text
		if ( result_code == -3
				|| result_code == -1 ) {
			activity.lastBadHtml = html;
		}
	}
}
