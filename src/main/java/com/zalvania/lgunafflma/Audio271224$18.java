/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and URL, clearing artist,
 * album, genre and comment. It follows the steps of Audio271224$17, except that access$5500 runs
 * before the fields are set.
 */
package com.zalvania.lgunafflma;

final class Audio271224$18
implements Runnable {
    final Audio271224 outer;
    final AudioItem item;


    Audio271224$18(Audio271224 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio271224.access$5300(this.outer);
        Audio271224.access$5500(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoUrl = this.item.url;
        Audio271224.access$5100(this.outer);
        this.outer.infoLoaded = true;
        this.outer.showDialog(2);
    }
}
