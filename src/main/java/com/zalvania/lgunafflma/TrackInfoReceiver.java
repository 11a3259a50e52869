/*
 * Fills the owner's track info fields from a TrackInfo result for one item and shows dialog 2.
 * Title and description always come from the item; artist, album and year come from the result, or
 * become empty strings when it is null, and the shoutcast field is always cleared.
 */
package com.zalvania.lgunafflma;

final class TrackInfoReceiver
 implements TrackInfoCallback
{

    final Audio271183 owner;
    final AudioItem item;

    TrackInfoReceiver(Audio271183 audio271183, AudioItem audioitem)
    {
        owner = audio271183;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio271183.access$5300(owner);
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio271183.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio271183.access$5500(owner);
        owner.showDialog(2);
    }
}
