/*
 * Track-info callback for one owner and item: on success it passes owner, item and the result to
 * owner.access$3300, and on error codes -3 or -1 it keeps the message in owner.lastBadHtml.
 */
package com.zalvania.lgunafflma;

final class Audio271185$16
  implements TrackInfo2Fetcher.TrackCallback
{
  final Audio271185 owner;
  final AudioItem item;

  Audio271185$16(Audio271185 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo2 trackInfo)
  {
      owner.access$3300(owner, item, trackInfo);
  }

  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1))
        owner.lastBadHtml = message;
  }
}
