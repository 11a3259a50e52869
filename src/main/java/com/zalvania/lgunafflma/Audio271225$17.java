/*
 * Fills the track-info fields of an Audio271225 from a TrackInfo lookup for one AudioItem, then
 * swaps dialog 3 for dialog 2. The title and description always come from the item, and a null
 * result blanks artist, album and year.
 */
package com.zalvania.lgunafflma;

final class Audio271225$17 implements TrackInfoCallback {
    final Audio271225 audio;
    final AudioItem item;

    Audio271225$17(Audio271225 audioservice, AudioItem audioitem) {
        this.audio = audioservice;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio271225.access$5300(audio);
        audio.trackInfoTitle = item.title;
        if (trackinfo != null)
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
        // Cleared whether or not a result arrived.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio271225.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio271225.access$5500(audio);
        audio.showDialog(2);
    }
}
