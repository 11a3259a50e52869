/*
 * Handles a track-info reply for one AudioItem: it closes dialog 3, fills the outer object's
 * trackInfo fields from the reply, or with empty strings when the reply is null, marks the info
 * loaded and then shows dialog 2.
 */
package com.zalvania.lgunafflma;

final class Audio271159$17 implements TrackInfoCallback {

    final Audio271159 outer;
    final AudioItem item;

    Audio271159$17(Audio271159 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio271159.access$5300(outer);
        // The title and description come from the item rather than the reply, so they are set even
        // when trackinfo is null.
        outer.trackInfoTitle = item.title;
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio271159.access$5100(outer);
        outer.trackInfoLoaded = true;
        Audio271159.access$5500(outer);
        outer.showDialog(2);
    }
}
