/*
 * Passes metadata results for one item to the owner's handleTrackInfo, and records pending URLs
 * for search indexes -3 and -1 in the owner's lastBadHtml.
 */
package com.zalvania.lgunafflma;

final class TrackItemListener implements MetadataTask2.ResultListener
{
    final Audio271179 owner;
    final AudioItem item;
            
    TrackItemListener(Audio271179 _owner, AudioItem _item)
    {
        owner = _owner;
        item = _item;
    }
    
    @Override
    public final void setPendingPath(String url, int searchIndex)
    {
        // Any other search index is ignored, leaving lastBadHtml unchanged.
        switch (searchIndex)
        {
            case -3:
            case -1:
            {
                owner.lastBadHtml = url;
                break;
            }
        }
    }
    
    @Override
    public final void handleResult(LoadResult result)
    {
        owner.handleTrackInfo(item, result);
    }
}
