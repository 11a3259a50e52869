/*
 * Track-info listener that closes dialog 3, fills the outer object's trackInfo fields from the
 * captured item and the received info, marks track info as showing, then opens dialog 2.
 */
package com.zalvania.lgunafflma;

final class Audio271200$17 implements TrackInfoListener {
    final Audio271200 outer;
    final AudioItem item;

    Audio271200$17(Audio271200 this$0, AudioItem audioitem) {
        outer = this$0;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfoParam) {
        outer.removeDialog(3);
        Audio271200.access$5300(outer);
        outer.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, so values from an earlier track are not kept.
        if (trackInfoParam != null)
        {
            outer.trackInfoArtist = trackInfoParam.artist;
            outer.trackInfoAlbum = trackInfoParam.album;
            outer.trackInfoYear = trackInfoParam.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio271200.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio271200.access$5500(outer);
        outer.showDialog(2);
    }
}
