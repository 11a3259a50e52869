/*
 * Fills the owner's trackInfo fields for the captured audio item, then marks them updated and
 * shows dialog 2 after removing dialog 3. A null trackInfo leaves title, artist and album empty,
 * and the comment is cleared in every case.
 */
package com.zalvania.lgunafflma;

final class Audio271184$17 implements TrackInfoListener {
  final Audio271184 this$0;
  final AudioItem val$currentAudioItem;
  
  Audio271184$17(Audio271184 audio271184, AudioItem audioItem) {
    this.this$0 = audio271184;
    this.val$currentAudioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before the fields change, so dialog 2 opens on fully filled values.
    this.this$0.removeDialog(3);
    Audio271184.access$5300(this.this$0);
    this.this$0.trackInfoName = this.val$currentAudioItem.name;
    if (trackInfo != null) {
      this.this$0.trackInfoTitle = trackInfo.title;
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
    } else {
      this.this$0.trackInfoTitle = "";
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
    } 
    this.this$0.trackInfoComment = "";
    this.this$0.trackInfoDetails = this.val$currentAudioItem.details;
    Audio271184.access$5100(this.this$0);
    this.this$0.trackInfoUpdated = true;
    Audio271184.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
