/*
 * Shows the track-info dialog on the Audio271156 screen using only the item's own title and
 * description, with the other fields blank. It stops blinking and closes dialog 3 first, then
 * refreshes the views and opens dialog 2.
 */
package com.zalvania.lgunafflma;

final class AudioItemLoadRunnable2 implements Runnable {

    AudioItemLoadRunnable2(Audio271156 screen, AudioItem audioItem) {
        outer = screen;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopBlinking();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        // The flag is set before refreshTrackInfoView, which then draws the track-info state.
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoView();
        outer.showDialog(2);
    }

    final Audio271156 outer;

    final AudioItem item;
}
