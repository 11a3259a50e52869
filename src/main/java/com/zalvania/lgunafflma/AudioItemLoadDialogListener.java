/*
 * Handles loaded track info for the Audio271155 screen. It closes dialog 3 and the progress
 * indicator, copies the item's title and description and the info's artist, album and year into
 * the screen's fields, refreshes the track-info views and opens dialog 2.
 */
package com.zalvania.lgunafflma;

final class AudioItemLoadDialogListener implements TrackInfoCallback {

    AudioItemLoadDialogListener(Audio271155 screen, AudioItem audioItem) {
        outer = screen;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        outer.removeDialog(3);
        outer.hideProgressIndicator();
        outer.trackInfoTitle = item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        // The flag is set before refreshTrackInfoView, which then draws the track-info state.
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoView();
        outer.showDialog(2);
    }

    final Audio271155 outer;

    final AudioItem item;
}
