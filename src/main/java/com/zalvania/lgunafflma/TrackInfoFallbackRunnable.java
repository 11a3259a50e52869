/*
 * Runnable that fills the activity's track-info fields from the AudioItem alone, with its title
 * and url and empty artist, album, year and comment, then shows dialog 2.
 */
package com.zalvania.lgunafflma;

final class TrackInfoFallbackRunnable
        implements Runnable {
    final Audio271175 outer;
    final AudioItem item;

    TrackInfoFallbackRunnable(final Audio271175 activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio271175.resetTrackInfoState(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio271175.applyTrackInfo(outer);
        // The ready flag is set after applyTrackInfo and before prepareTrackInfo and
        // showDialog(2), the same order TrackInfoReadyCallback uses.
        outer.trackInfoReady = true;
        Audio271175.prepareTrackInfo(outer);
        outer.showDialog(2);
    }
}
