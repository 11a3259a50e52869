/*
 * Passes the track lookup result for one AudioItem back to the Audio271197 screen, and on status
 * changes keeps the received HTML on that screen for certain error codes.
 */
package com.zalvania.lgunafflma;

final class AudioItemCallback implements TrackInfoLookup.TrackCallback
{
    final Audio271197 audio;
    final AudioItem item;

    AudioItemCallback(
            final Audio271197 audio,
            final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResultReceived(TrackInfo2 track)
    {
        audio.showTrackInfo(item, track);
    }

    @Override
    public final void onStatusChanged(String html, int error)
    {
        // Only these error codes keep the received HTML.
        switch (error) {

            case -3:
            case -1:
            audio.lastBadHtml = html;
            break;

        }
    }
}
