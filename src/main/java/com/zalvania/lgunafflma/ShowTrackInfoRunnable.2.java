/*
 * Fills the activity's track-info fields from the item alone, with artist, album, year and
 * shoutcast blank, then removes dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.zalvania.lgunafflma;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio271182 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio271182 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio271182.access$5300(this.activity);
        Audio271182.access$5500(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // These fields are set to empty strings so values from a previously shown track do not
        // carry over.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio271182.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
