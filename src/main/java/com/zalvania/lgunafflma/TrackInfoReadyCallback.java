/*
 * Receives a TrackInfo and copies its artist, album and year, plus the item's title and url, into
 * the Audio271175 activity; then it shows dialog 2, with the comment always empty.
 */
package com.zalvania.lgunafflma;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio271175 outer;
    final AudioItem item;

    TrackInfoReadyCallback(final Audio271175 audio, final AudioItem t) {
        outer = audio;
        item = t;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio271175.resetTrackInfoState(outer);
        outer.infoTitle = item.title;
        // A null TrackInfo still finishes the flow: artist, album and year become empty strings,
        // so dialog 2 is shown either way.
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio271175.applyTrackInfo(outer);
        outer.trackInfoReady = true;
        Audio271175.prepareTrackInfo(outer);
        outer.showDialog(2);
    }
}
