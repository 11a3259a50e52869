/*
 * Fills the track-info fields of audio from an item's own title and description, with artist,
 * album, year and shoutcast left empty. It does this after removing dialog 3, ending the pending
 * request and resetting the dialog, then updates the dialog and shows dialog 2.
 */
package com.zalvania.lgunafflma;

final class ShowTrackInfoRunnable
  implements Runnable
{
  
  final Audio271216 audio;
  final AudioItem item;
  
  ShowTrackInfoRunnable(Audio271216 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.endTrackInfoRequest();
    this.audio.resetTrackInfoDialog();
    audio.trackInfoTitle = this.item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = this.item.description;
    audio.updateTrackInfoDialog();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
