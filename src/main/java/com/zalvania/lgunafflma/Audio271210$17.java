/*
 * Callback that shows the track-info dialog for an item once lookup finishes. It clears the
 * progress dialog, fills the activity's track-info fields from the item plus the result, and
 * blanks artist, album and year when the result is null.
 */
package com.zalvania.lgunafflma;

final class Audio271210$17 implements TrackInfoCallback {
    final Audio271210 activity;
    final AudioItem item;
    Audio271210$17(Audio271210 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(R.id.dialog_retrieving_track_info);
        Audio271210.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases, and the description always comes from the
        // item rather than the lookup.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio271210.access$5100(this.activity);
        // The flag is set before showDialog, so it is already true when the dialog is built.
        this.activity.showingTrackInfo = true;
        Audio271210.access$5500(this.activity);
        this.activity.showDialog(R.id.dialog_track_info);
    }
}
