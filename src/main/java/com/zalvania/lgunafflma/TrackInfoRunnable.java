/*
 * Shows dialog 2 for an item without any looked-up track info: only the title and description come
 * from the item, and the other fields are blanked.
 */
package com.zalvania.lgunafflma;

final class TrackInfoRunnable implements Runnable
{
    final Audio271197 audio;
    final AudioItem item;

    TrackInfoRunnable(
            Audio271197 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        audio.removeDialog(3);
        audio.stopTitleBlink();
        // Saves playback state before the fields and showingTrackInfo change, so the saved state
        // holds their earlier values.
        audio.savePlaybackState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
