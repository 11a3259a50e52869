/*
 * On track-info success, removes dialog 3, fills the owner's trackInfo fields from the item and
 * the result, sets showingTrackInfo, then shows dialog 2.
 */
package com.zalvania.lgunafflma;

final class Audio271185$17
  implements TrackInfoCallback
{
  final Audio271185 owner;
  final AudioItem item;

  Audio271185$17(Audio271185 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
      owner.removeDialog(3);
      owner.access$5300(owner);
    owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
        owner.trackInfoArtist = trackInfo.artist;
        owner.trackInfoAlbum = trackInfo.album;
        owner.trackInfoYear = trackInfo.year;
    }
    else {
        // A null result still opens the dialog, with artist, album and year left blank.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.access$5100(owner);
    owner.showingTrackInfo = true;
      owner.access$5500(owner);
      owner.showDialog(2);
  }
}
