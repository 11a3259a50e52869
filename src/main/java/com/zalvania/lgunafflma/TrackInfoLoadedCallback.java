/*
 * Fills the owner's track info fields from a loaded TrackInfo plus the item's title and
 * description, applies and refreshes them, then removes dialog 3 and shows dialog 2.
 */
package com.zalvania.lgunafflma;

final class TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final Audio271178 owner;
    final AudioItem  item;

    TrackInfoLoadedCallback(Audio271178 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null info sets artist, album and year to empty strings, which matches the fields
        // ShowTrackInfoRunnable sets.
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoView();
        owner.showDialog(2);
    }
}
