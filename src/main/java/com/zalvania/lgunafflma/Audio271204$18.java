/*
 * A fallback that shows the info dialog for one AudioItem with only its title and URL filled in,
 * and artist, album, details and note cleared. Like the track-info callback, it closes dialog 3,
 * sets refreshInfoDialog and shows dialog 2.
 */
package com.zalvania.lgunafflma;

final class Audio271204$18 implements Runnable {
    final Audio271204 outer;
    final AudioItem item;

    Audio271204$18(Audio271204 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio271204.access$5300(outer);
        Audio271204.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoDetails = "";
        outer.infoNote = "";
        outer.infoUrl = item.url;
        Audio271204.access$5100(outer);
        outer.refreshInfoDialog = true;
        outer.showDialog(2);
    }

}
