/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3. Artist,
 * album, year and shoutcast are blanked. Unlike Audio271185$17, it calls access$5500 before
 * setting the fields.
 */
package com.zalvania.lgunafflma;

 final class Audio271185$18 implements Runnable
{
  final Audio271185 owner;
  final AudioItem item;

  Audio271185$18(Audio271185 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
      owner.access$5300(owner);
      owner.access$5500(owner);
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.access$5100(owner);
      owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
