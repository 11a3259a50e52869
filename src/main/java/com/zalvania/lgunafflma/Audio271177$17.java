/*
 * Fills the Audio271177 track-info fields when track info arrives for one AudioItem, then closes
 * dialog 3, refreshes the views and opens dialog 2. Title and description always come from the
 * item, and artist, album and year come from the TrackInfo when it is present.
 */
package com.zalvania.lgunafflma;

final class Audio271177$17
implements TrackInfoListener {
    final Audio271177 this$0;
    final AudioItem val$item;

    Audio271177$17(final Audio271177 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.stopTimeBlink();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so values from an earlier
        // track are not kept.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Views are refreshed only after every field is set, and showDialog comes last so the
        // dialog opens with current values.
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.startRefreshProgress();
        this.this$0.showDialog(2);
    }
    
}
