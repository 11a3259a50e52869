/*
 * Opens the track-info dialog for one AudioItem using only the item's title and description, and
 * leaves artist, album, year and shoutcast blank.
 */
package com.zalvania.lgunafflma;

final class Audio271177$18
implements Runnable {
    final Audio271177 this$0;
    final AudioItem val$item;

    Audio271177$18(final Audio271177 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopTimeBlink();
        // Unlike the TrackInfoListener path, progress refresh starts before the fields are filled
        // and the views are refreshed.
        this.this$0.startRefreshProgress();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
