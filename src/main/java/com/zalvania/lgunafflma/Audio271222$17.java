/*
 * When track info for one item arrives, closes dialog 3, stops the track-time blink, fills
 * Audio271222's track-info fields from the item and the info, refreshes the views and opens dialog
 * 2.
 */
package com.zalvania.lgunafflma;

final 
class Audio271222$17 implements TrackInfoCallback
{
    final Audio271222 outer;
    final AudioItem item;

    Audio271222$17(Audio271222 outer, AudioItem item) {
    	this.outer = outer;
    	this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        outer.removeDialog(3);
        outer.stopTrackTimeBlink();
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            // A null info blanks these three fields so values from an earlier track are not shown.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.startRefreshAnimation();
        outer.showDialog(2);
    }
}
