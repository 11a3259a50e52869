/*
 * Shows the track-info dialog for an item after a lookup, taking the title and description from
 * the item and the artist, album and year from the lookup result.
 */
package com.zalvania.lgunafflma;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audio271182 activity;
    final AudioItem item;

    TrackInfoCallbackImpl(Audio271182 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio271182.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with those three fields set to empty strings.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio271182.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        // Unlike ShowTrackInfoRunnable, access$5500 is called here after the fields are filled,
        // not before.
        Audio271182.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
