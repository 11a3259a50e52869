/*
 * Shows the track info dialog for one AudioItem with no lookup result: title and description come
 * from the item, while artist, album, year and shoutcast are set to empty strings.
 */
package com.zalvania.lgunafflma;

final class Audio271174$18 implements Runnable {
    final Audio271174 this$0;
    final AudioItem val$user;

    Audio271174$18(Audio271174 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$user = item;
    }

    @Override
    public final void run() {
        // Same steps as the null-result branch of Audio271174$17, so both paths leave the same
        // state.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$user.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$user.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshTrackInfoState();
        this.this$0.showDialog(2);
    }
}
