/*
 * Fills the owner's trackInfo fields from the captured audio item alone, leaving title, artist,
 * album and comment empty, then sets trackInfoUpdated and shows dialog 2 after removing dialog 3.
 */
package com.zalvania.lgunafflma;

final class Audio271184$18 implements Runnable {
  final Audio271184 this$0;
  final AudioItem val$currentAudioItem;
  
  Audio271184$18(Audio271184 audio271184, AudioItem audioItem) {
    this.this$0 = audio271184;
    this.val$currentAudioItem = audioItem;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audio271184.access$5300(this.this$0);
    // Both owner calls run before the fields are set here.
    Audio271184.access$5500(this.this$0);
    this.this$0.trackInfoName = this.val$currentAudioItem.name;
    this.this$0.trackInfoTitle = "";
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoComment = "";
    this.this$0.trackInfoDetails = this.val$currentAudioItem.details;
    Audio271184.access$5100(this.this$0);
    this.this$0.trackInfoUpdated = true;
    this.this$0.showDialog(2);
  }
}
