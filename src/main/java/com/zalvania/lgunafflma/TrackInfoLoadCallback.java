/*
 * Receives the track info lookup result and fills the screen's track info fields from it, blanking
 * artist, album and year when the result is null, then shows dialog 2.
 */
package com.zalvania.lgunafflma;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
    final Audio271197 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio271197 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        audio.removeDialog(3);
        audio.stopTitleBlink();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // Saved after showingTrackInfo is set, so the saved playback state records the dialog as
        // showing.
        audio.savePlaybackState();
        audio.showDialog(2);
    }
}
