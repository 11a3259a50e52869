/*
 * Passes stream track info for the item to audio.showStreamTrackInfo. On an error, it records the
 * failing url in audio.lastBadUrl for error codes -3 and -1 and ignores every other code.
 */
package com.zalvania.lgunafflma;

final class TrackInfoTaskCallback implements StreamInfoTask.TrackCallback {
  
  final Audio271216 audio;
  final AudioItem item;
  
  TrackInfoTaskCallback(Audio271216 audio, AudioItem item){
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo){
    audio.showStreamTrackInfo(item, trackInfo);
  }
  
  @Override
  public final void onError(String url, int errorCode) {
    /* only these error codes mark the url as bad */
    switch (errorCode) {
          case -3:
          case -1:
            audio.lastBadUrl = url;
            return;
        default:
          return;
    }
  }
}
