package com.zalvania.lgunafflma;

final class LoadCallback implements TrackInfoCallback {
 final Audio271176 audio;
 final AudioItem item;
 LoadCallback(Audio271176 addTrackActivity, AudioItem item) {
    this.audio = addTrackActivity;
    this.item = item;
 }
 
 @Override
 public final void onLoaded(final TrackInfo trackInfo) {
    audio.removeDialog(3);
    // Old data is cleared before the fields are set, otherwise the clear would wipe them.
    audio.clearTrackInfoData();
    audio.trackInfoTitle = item.title;
    // A null trackInfo still shows the dialog, with empty strings in place of artist, album and
    // year.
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
    audio.enableTrackInfoButton();
    audio.showingTrackInfo = true;
    audio.clearIcyMetadata();
    audio.showDialog(2);
 }
}
