/*
 * Shows dialog 2 for one AudioItem using only its title and description, with artist, album, year
 * and shoutcast blanked, after removing dialog 3.
 */
package com.zalvania.lgunafflma;

final class Audio271225$18 implements Runnable {
    final Audio271225 audio;
    final AudioItem item;

    Audio271225$18(Audio271225 audioservice, AudioItem audioitem) {
        this.audio = audioservice;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio271225.access$5300(audio);
        // Called here before the fields are set, whereas the TrackInfo callback calls it after.
        Audio271225.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio271225.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
