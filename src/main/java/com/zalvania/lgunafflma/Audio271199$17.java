/*
 * Runs when track info for item has loaded. It removes dialog 3, stops the audio service, fills
 * the track-info fields from item and trackInfo, shows the track-info UI, sets showingTrackInfo,
 * calls showTimer and opens dialog 2.
 */
package com.zalvania.lgunafflma;

final class Audio271199$17 implements TrackInfoCallback {
    final Audio271199 owner;
    final AudioItem item;

    Audio271199$17(Audio271199 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopAudioService();
        owner.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year rather than leaving values from an
        // earlier track.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoAlbum = "";
            owner.trackInfoArtist = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showTrackInfoUI();
        owner.showingTrackInfo = true;
        owner.showTimer();
        owner.showDialog(2);
    }
}
