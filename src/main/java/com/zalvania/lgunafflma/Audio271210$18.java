/*
 * Fallback that shows the track-info dialog with only the item's title and description. It blanks
 * every looked-up field and follows the same dismiss-then-show order as the info callback.
 */
package com.zalvania.lgunafflma;

final class Audio271210$18 implements Runnable {
    final Audio271210 activity;
    final AudioItem item;
    Audio271210$18(Audio271210 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(R.id.dialog_retrieving_track_info);
        Audio271210.access$5300(this.activity);
        Audio271210.access$5500(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio271210.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(R.id.dialog_track_info);
    }
}
