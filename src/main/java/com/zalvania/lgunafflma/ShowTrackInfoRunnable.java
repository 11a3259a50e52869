package com.zalvania.lgunafflma;

final class ShowTrackInfoRunnable
    implements Runnable
{

    final Audio271178 owner;
    final AudioItem  item;

    ShowTrackInfoRunnable(final Audio271178 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // The view is refreshed while cleared, before the item's title and description are set.
        // Artist, album, year and shoutcast are always empty here.
        owner.refreshTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
