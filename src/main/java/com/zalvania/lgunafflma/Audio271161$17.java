/*
 * Fills the owner's track-info fields for one item and then shows dialog 2. The title and
 * description always come from the item. Artist, album and year come from the received info. The
 * views are updated before the dialog is refreshed and shown.
 */
package com.zalvania.lgunafflma;

final class Audio271161$17
        implements TrackInfoListener {

    Audio271161$17(Audio271161 audio271161, AudioItem audioitem) {
        owner = audio271161;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Update the dialog and show it
        owner.removeDialog(3);
        Audio271161.clearTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        if (null != trackinfo) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            // A null result leaves artist, album and year blank, so only the item's own title and
            // description have content.
            owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio271161.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio271161.refreshTrackInfoDialog(owner);
        owner.showDialog(2); // Show it
    }

    final Audio271161 owner;
    final AudioItem item;
}
