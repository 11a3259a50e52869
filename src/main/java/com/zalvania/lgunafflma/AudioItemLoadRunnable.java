/*
 * Shows the track-info dialog on the Audio271155 screen using only the item's own title and
 * description, with artist, album, year and shoutcast blank. It closes dialog 3 and the progress
 * indicator first, then refreshes the views and opens dialog 2.
 */
package com.zalvania.lgunafflma;

final class AudioItemLoadRunnable
    implements Runnable
{

    AudioItemLoadRunnable(Audio271155 screen, AudioItem audioItem)
    {
        outer = screen;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.hideProgressIndicator();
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

    final Audio271155 outer;

    final AudioItem item;
}
