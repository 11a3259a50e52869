/*
 * Resets the owner's track-info fields to the item's title and description, blanks the rest, and
 * reopens dialog 2 after removing dialog 3.
 */
package com.zalvania.lgunafflma;

final class ResetTrackRunnable implements Runnable
{
    final Audio271179 owner;
    final AudioItem item;
    
    ResetTrackRunnable(Audio271179 _owner, AudioItem _item)
    {
        owner = _owner;
        item = _item;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // The old content is dismissed before the fields change, and buildTrackInfo runs after
        // they are set.
        owner.dismissTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.buildTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
