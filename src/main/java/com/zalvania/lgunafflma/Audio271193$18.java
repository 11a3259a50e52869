/*
 * Shows the track-info dialog for an item without any fetched info: removes dialog 3, takes only
 * the title and description from the item, blanks the other fields, and opens dialog 2.
 */
package com.zalvania.lgunafflma;

final class Audio271193$18
  implements Runnable
{

  Audio271193$18(Audio271193 _ref, AudioItem _item)
  {
    item = _item;
    audio = _ref;
  }

  public void run()
  {
      audio.removeDialog(3);
      Audio271193.access$5300(audio);
      Audio271193.access$5500(audio);
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      Audio271193.access$5100(audio);
      audio.showingTrackInfo = true;
      audio.showDialog(2);
  }

  final Audio271193 audio;
  final AudioItem item;
}
