/*
 * Forwards track lookup results for one audio item to the owning Audio271193 instance, passing the
 * item along with the info, and keeps error text only for some codes.
 */
package com.zalvania.lgunafflma;

final class Audio271193$16
implements TrackInfoLoader.TrackCallback
{
    Audio271193$16(Audio271193 _ref, AudioItem _item)
    {
        audio = _ref;
        item = _item;
    }

    @Override
    public final void onResult(TrackInfo2 info2)
    {
        Audio271193.access$3300(audio, item, info2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the response text
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

    final Audio271193 audio;
    final AudioItem item;
}
