/*
 * Fills the outer Audio271224's info fields for one AudioItem when track info arrives, then shows
 * dialog 2. Title and URL always come from the item, artist, album and genre come from trackInfo
 * or become empty strings when it is null, and the comment is always cleared.
 */
package com.zalvania.lgunafflma;

final class Audio271224$17
implements TrackInfoCallback {
    final Audio271224 outer;
    final AudioItem item;


    Audio271224$17(Audio271224 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown last.
        this.outer.removeDialog(3);
        Audio271224.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoUrl = this.item.url;
        Audio271224.access$5100(this.outer);
        this.outer.infoLoaded = true;
        Audio271224.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
