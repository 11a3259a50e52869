/*
 * Runnable that fills the outer Audio271203's track-info fields for one AudioItem with its title
 * and description only, leaving artist, album, year and shoutcast empty, then binds the views and
 * replaces dialog 3 with dialog 2.
 */
package com.zalvania.lgunafflma;

final class Audio271203$18 implements Runnable {
    final Audio271203 this$0;
    final AudioItem item;
    
    Audio271203$18(final Audio271203 player, final AudioItem item) {
        this.this$0 = player;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio271203.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio271203.bindTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio271203.prepareTrackInfo(this.this$0);
        this.this$0.showDialog(2);
    }
}
