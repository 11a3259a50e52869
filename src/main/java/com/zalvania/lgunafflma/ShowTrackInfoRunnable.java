/*
 * Shows track info for one item using only its title and description, with artist, album, year and
 * shoutcast left blank, then removes dialog 3 and shows dialog 2.
 */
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
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoView();
        owner.showDialog(2);
    }
}
