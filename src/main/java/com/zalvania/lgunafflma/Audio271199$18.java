/*
 * Runs the same display steps as Audio271199$17 but with no lookup result: artist, album, year and
 * trackInfoShoutcast are blanked, and showTimer runs before the fields are set.
 */
package com.zalvania.lgunafflma;

final class Audio271199$18 implements Runnable {
    final Audio271199 owner;
    final AudioItem item;

    Audio271199$18(Audio271199 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopAudioService();
        owner.showTimer();
        owner.trackInfoTitle = item.title;
        owner.trackInfoAlbum = "";
        owner.trackInfoArtist = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showTrackInfoUI();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
