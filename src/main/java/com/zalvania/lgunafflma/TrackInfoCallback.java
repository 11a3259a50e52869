/*
 * When track info arrives, fills the owner's fields from the item and the loaded info, then
 * rebuilds and reshows dialog 2 after removing dialog 3.
 */
package com.zalvania.lgunafflma;

final class TrackInfoCallback implements TrackInfoListener
{
    final Audio271179 owner;
    final AudioItem item;
    
    TrackInfoCallback(Audio271179 _owner, AudioItem _item)
    {
        owner = _owner;
        item = _item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        
        // A null result gives empty strings rather than nulls for artist, album and year.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.buildTrackInfo();
        owner.showingTrackInfo = true;
        // Unlike ResetTrackRunnable, dismissTrackInfo runs here after buildTrackInfo has used the
        // new fields.
        owner.dismissTrackInfo();
        owner.showDialog(2);
    }
}
