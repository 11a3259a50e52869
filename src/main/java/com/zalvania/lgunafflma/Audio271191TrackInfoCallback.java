/*
 * Callback that fills the owner's track fields from the received TrackInfo, plus the stored item's
 * title and description, then shows dialog 2 after removing dialog 3.
 */
package com.zalvania.lgunafflma;

final class Audio271191TrackInfoCallback implements TrackInfoCallback
{
  Audio271191TrackInfoCallback(Audio271191 audio271191, AudioItem audioItem) {
    this.owner = audio271191;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfoReceived(TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.trackTitle = this.item.title;
    // A null trackInfo is allowed: artist, album and year then become empty strings instead of
    // causing an exception.
    if (trackInfo != null) {
      this.owner.trackArtist = trackInfo.artist;
      this.owner.trackAlbum = trackInfo.album;
      this.owner.trackYear = trackInfo.year;
    } else {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
    }
    this.owner.trackNotes = "";
    this.owner.trackDescription = this.item.description;
    this.owner.refreshTrackInfo();
    this.owner.trackInfoChanged = true;
    this.owner.prepareTrackInfoDialog();
    this.owner.showDialog(2);
  }
  
  final Audio271191 owner;
  final AudioItem item;
}
