/*
 * Passes metadata results for one item to its Audio271178 owner: loaded results are shown as track
 * info, and response HTML is kept only for statuses -3 and -1.
 */
package com.zalvania.lgunafflma;

final class MetadataResultListener implements MetadataLoader.ResultListener
{
    final Audio271178 owner;
    final AudioItem  item;

    MetadataResultListener(Audio271178 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onResponse(String html, int status)
    {
        if (status == -3 || status == -1)
            owner.lastHtml = html;
    }
}
