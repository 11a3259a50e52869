/*
 * Runnable that opens the same track-info dialog as the listener path, using only the item's title
 * and description and blanking artist, album, year and shoutcast.
 */
package com.zalvania.lgunafflma;

final class Audio271200$18 implements Runnable {
    final Audio271200 outer;
    final AudioItem item;

    Audio271200$18(Audio271200 this$0, AudioItem audioitem) {
        outer = this$0;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio271200.access$5300(outer);
        // Unlike the listener, access$5500 runs here before the fields are set rather than after.
        Audio271200.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio271200.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
