/*
 * Runnable that replaces the owner's track details with only the stored item's title and
 * description, blanks the other fields, and then shows dialog 2 after removing dialog 3.
 */
package com.zalvania.lgunafflma;

final class Audio271191ClearTrackInfoRunnable implements Runnable
{
  Audio271191ClearTrackInfoRunnable(Audio271191 audio271191, AudioItem audioItem) {
    this.owner = audio271191;
    this.item = audioItem;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.resetTrackInfo();
    this.owner.trackTitle = this.item.title;
    // Artist, album, year and notes are set to empty strings, not null.
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackYear = "";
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
