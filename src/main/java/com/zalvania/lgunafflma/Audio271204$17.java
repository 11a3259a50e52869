/*
 * Handles the track-info result for one AudioItem: it closes dialog 3, fills the outer
 * Audio271204's info fields from the item and the result, sets refreshInfoDialog and shows dialog
 * 2. A null TrackInfo leaves artist, album and details as empty strings rather than null, and the
 * note is always cleared.
 */
package com.zalvania.lgunafflma;

final class Audio271204$17 implements TrackInfoCallback {
    final Audio271204 outer;
    final AudioItem item;

    Audio271204$17(Audio271204 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio271204.access$5300(outer);
        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoDetails = trackInfo.details;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoDetails = "";
        }

        outer.infoNote = "";
        outer.infoUrl = item.url;
        Audio271204.access$5100(outer);
        outer.refreshInfoDialog = true;
        Audio271204.access$5500(outer);
        outer.showDialog(2);
    }

}
