/*
 * Callback that, when track info arrives for an item, removes dialog 3, fills the owner's
 * track-info fields from the result and the item, then marks info as showing and opens dialog 2.
 */
package com.zalvania.lgunafflma;

final class Audio271193$17
    implements TrackInfoCallback
{

 Audio271193$17(Audio271193 _ref, AudioItem _item)
 {
     audio = _ref;
     item = _item;
 }

 @Override
public void onTrackInfo(TrackInfo trackinfo)
 {
     audio.removeDialog(3);
     Audio271193.access$5300(audio);
     audio.trackInfoTitle = item.title;
     // A null result still opens the dialog, with artist, album and year set to empty strings.
     if(trackinfo != null)
         {
             audio.trackInfoArtist = trackinfo.artist;
             audio.trackInfoAlbum = trackinfo.album;
             audio.trackInfoYear = trackinfo.year;
         } else
         {
             audio.trackInfoArtist = "";
             audio.trackInfoAlbum = "";
             audio.trackInfoYear = "";
         }
     audio.trackInfoShoutcast = "";
     audio.trackInfoDescription = item.description;
     Audio271193.access$5100(audio);
     audio.showingTrackInfo = true;
     Audio271193.access$5500(audio);
     audio.showDialog(2);
     
 }

 final Audio271193 audio;
 final AudioItem item;
}
