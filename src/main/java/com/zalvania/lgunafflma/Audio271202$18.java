/*
 * Does what Audio271202$17 does for a null ti, as a Runnable: the item's title and description are
 * shown, every other track field is cleared, and dialog 2 replaces dialog 3.
 */
package com.zalvania.lgunafflma;

final class Audio271202$18 implements Runnable {
    Audio271202$18(Audio271202 audio, AudioItem audioItem) {
        owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.releaseTrackInfoWakeLock();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoButtons();
        owner.showDialog(2);
    }
    
    final Audio271202 owner;
    final AudioItem item;
}
