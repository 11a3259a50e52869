/*
 * Forwards a metadata result to the owning Audio271184 together with the audio item captured at
 * creation. Only messages with code -3 or -1 are kept, in the owner's metadataMessage.
 */
package com.zalvania.lgunafflma;

final class Audio271184$16 implements MetadataTask2.ResultListener {
  final Audio271184 this$0;
  final AudioItem val$currentAudioItem;
  
  Audio271184$16(Audio271184 audio271184, AudioItem audioItem) {
    this.this$0 = audio271184;
    this.val$currentAudioItem = audioItem;
  }
  
  @Override
  public final void onResult(LoadResult result) {
    Audio271184.access$3300(this.this$0, this.val$currentAudioItem, result);
  }
  
  @Override
  public final void onMessage(String message, int code) {
    if (code == -3 || code == -1)
      this.this$0.metadataMessage = message; 
  }
}
