/*
 * When onTrackInfo is called, removes dialog 3, releases the track-info wake lock, fills the
 * owner's track fields and shows dialog 2; a null ti leaves artist, album and year as empty
 * strings. Fields are set before updateTrackInfoViews so the views show them, and showingTrackInfo
 * is set before updateTrackInfoButtons.
 */
package com.zalvania.lgunafflma;

final class Audio271202$17 implements TrackInfoCallback {
    Audio271202$17(Audio271202 audio, AudioItem audioItem) {
        owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.owner.removeDialog(3);
        this.owner.releaseTrackInfoWakeLock();
        this.owner.trackInfoTitle = this.item.title;
        if (ti != null) {
            this.owner.trackInfoArtist = ti.artist;
            this.owner.trackInfoAlbum = ti.album;
            this.owner.trackInfoYear = ti.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.updateTrackInfoButtons();
        this.owner.showDialog(2);
    }
    
    final Audio271202 owner;
    final AudioItem item;
}
