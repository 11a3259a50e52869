/*
 * Shows track details for one AudioItem once a lookup finishes: dialog 3 is removed, the outer
 * object's track-info fields are cleared and refilled from the item and the result, the views are
 * bound and dialog 2 is shown.
 */
package com.zalvania.lgunafflma;

final class Audio271203$17 implements TrackInfoCallback {
    final Audio271203 this$0;
    final AudioItem item;
    
    Audio271203$17(final Audio271203 player, final AudioItem item) {
        this.this$0 = player;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio271203.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        // A null result sets artist, album and year to empty strings; title and description always
        // come from the item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio271203.bindTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio271203.prepareTrackInfo(this.this$0);
        this.this$0.showDialog(2);
    }
}
