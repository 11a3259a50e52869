/*
 * Fallback that closes dialog 3, shows the item's title and description with empty artist, album,
 * year and shoutcast fields, marks the info loaded and opens dialog 2.
 */
package com.zalvania.lgunafflma;

final class Audio271159$18 implements Runnable {

    final Audio271159 outer;
    final AudioItem item;

    Audio271159$18(Audio271159 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio271159.access$5300(outer);
        // Unlike the callback in Audio271159$17, access$5500 runs here before the fields are
        // filled.
        Audio271159.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio271159.access$5100(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
