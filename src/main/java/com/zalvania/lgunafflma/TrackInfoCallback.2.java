/*
 * Listener that, when track info arrives, closes dialog 3, clears the loading state, and fills the
 * owner's track-info fields from the item and the received info. It then shows dialog 2.
 */
package com.zalvania.lgunafflma;

final class TrackInfoCallback implements TrackInfoListener
{
    TrackInfoCallback(final Audio271212 paramAudio, final AudioItem paramAudioItem)
    {
        owner = paramAudio;
        item = paramAudioItem;
    }

    @Override
    final public void onTrackInfo(TrackInfo paramTrackInfo)
    {
        owner.removeDialog(3);
        owner.clearLoadingState();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year; title and description come from the item
        // either way.
        if (paramTrackInfo != null)
        {
            owner.trackInfoArtist = paramTrackInfo.artist;
            owner.trackInfoAlbum = paramTrackInfo.album;
            owner.trackInfoYear = paramTrackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoFields();
        owner.showingTrackInfo = true;
        // Unlike ApplyTrackInfoTask, this resets track-info state after the fields are filled and
        // showingTrackInfo is set.
        owner.resetTrackInfoState();
        owner.showDialog(2);
    }

    final Audio271212 owner;
    final AudioItem item;
}
