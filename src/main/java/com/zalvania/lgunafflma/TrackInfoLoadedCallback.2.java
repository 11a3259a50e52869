/*
 * Receives a loaded TrackInfo, removes dialog 3 and ends the pending request, then copies artist,
 * album and year into audio, or empty strings when trackInfo is null. Title and description always
 * come from the item. resetTrackInfoDialog runs after updateTrackInfoDialog here, just before
 * dialog 2 is shown.
 */
package com.zalvania.lgunafflma;

final class TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  
  final Audio271216 audio;
  final AudioItem item;
  
  TrackInfoLoadedCallback(Audio271216 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    this.audio.endTrackInfoRequest();
    audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = this.item.description;
    audio.updateTrackInfoDialog();
    audio.showingTrackInfo = true;
    audio.resetTrackInfoDialog();
    audio.showDialog(2);
  }
}
