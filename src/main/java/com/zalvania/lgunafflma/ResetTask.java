/*
 * Runnable that closes dialog 3, clears infoTask and trackInfoItem, and shows dialog 2 with only
 * the item's title and description. The other text fields are blanked and the scroll offset is set
 * back to 0.
 */
package com.zalvania.lgunafflma;

final class ResetTask implements Runnable {
 final Audio271176 audio;
 final AudioItem item;
 ResetTask(Audio271176 addTrackActivity, AudioItem item) {
    this.audio = addTrackActivity;
    this.item = item;
 }
 @Override
 public final void run() {
    audio.removeDialog(3);
    audio.infoTask = null;
    audio.trackInfoItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum ="";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
 }
}
