/*
 * Gives the same screen state as a track-info load with null info: closes dialog 3, clears artist,
 * album, year and shoutcast text, keeps the item's title and description, and opens dialog 2.
 */
package com.zalvania.lgunafflma;

final
class Audio271222$18 implements Runnable
{
    final Audio271222 outer;
    final AudioItem item;
    
    Audio271222$18(Audio271222 outer, AudioItem item) {
    	this.outer = outer;
    	this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopTrackTimeBlink();
        // Unlike the info callback, the refresh animation starts here before the fields change.
        outer.startRefreshAnimation();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
