/*
 * Handles a finished track-info lookup for one AudioItem: it closes dialog 3, clears the pending
 * task, fills the activity's track-info fields from the item and the result, and shows dialog 2.
 */
package com.zalvania.lgunafflma;

final class LoadCallback implements TrackInfoCallback {
 final Audio271176 audio;
 final AudioItem item;
 LoadCallback(Audio271176 addTrackActivity, AudioItem item) {
    this.audio = addTrackActivity;
    this.item = item;
 }
 
 @Override
 public final void onTrackInfo(final TrackInfo trackInfo) {
    audio.removeDialog(3);
    // The finished lookup is cleared before the fields are set.
    audio.infoTask = null;
    audio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year blank and the title and
    // description taken from the item.
    if(trackInfo == null) {
       audio.trackInfoArtist = "";
       audio.trackInfoAlbum = "";
       audio.trackInfoYear = "";
    } else {
       audio.trackInfoArtist = trackInfo.artist;
       audio.trackInfoAlbum = trackInfo.album;
       audio.trackInfoYear = trackInfo.year;
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.trackInfoItem = null;
    audio.showDialog(2);
 }
}
