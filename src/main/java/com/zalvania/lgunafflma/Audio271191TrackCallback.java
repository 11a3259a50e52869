/*
 * Passes lookup results to the owner: a found track is shown with the stored item.
 */
package com.zalvania.lgunafflma;

final class Audio271191TrackCallback implements TrackLookup.TrackCallback
{
  Audio271191TrackCallback(Audio271191 audio271191, AudioItem audioItem) {
    this.owner = audio271191;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackFound(TrackInfo2 trackInfo2) {
    this.owner.showTrackInfo(this.item, trackInfo2);
  }
  
  @Override
  public final void onLookupResult(String html, int result) {
    // The HTML is stored as lastBadHtml only for result codes -1 and -3. Any other code leaves
    // lastBadHtml unchanged.
    if (result != -3) {
      if (result == -1) {
        this.owner.lastBadHtml = html;
      }
    } else {
      this.owner.lastBadHtml = html;
    }
  }
  
  final Audio271191 owner;
  final AudioItem item;
}
