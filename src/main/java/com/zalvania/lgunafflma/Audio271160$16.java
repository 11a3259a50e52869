/*
 * Handles a stream-info result for one item of an Audio271160 activity: an error with response
 * code -3 or -1 stores its message in lastBadHtml, and other errors are ignored. A resolved track
 * is passed to access$3300 together with the item.
 */
package com.zalvania.lgunafflma;

final class Audio271160$16 implements StreamInfoTask.TrackCallback {
  final /* synthetic */ Audio271160 this$0;
  final /* synthetic */ AudioItem val$item;

  Audio271160$16(Audio271160 paramAudioTabActivity, AudioItem paramAudioItem) {
    this.this$0 = paramAudioTabActivity;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onError(String errorMsg,int responseCode)
  {
    if (responseCode != -3 && responseCode != -1) {
      return;
    }

    this.this$0.lastBadHtml = errorMsg;
  }

  @Override
  public final void onItemResolved(ResolvedTrackInfo resolvedTrackInfo) {
    Audio271160.access$3300(this.this$0, this.val$item, resolvedTrackInfo);
  }
}
