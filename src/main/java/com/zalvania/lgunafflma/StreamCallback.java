/*
 * Receives stream track results for one item: onTrackInfo hands the info, with that item, to the
 * owner's showTrackInfo, and onError keeps the message only for codes -3 and -1, ignoring all
 * others.
 */
package com.zalvania.lgunafflma;

final class StreamCallback implements StreamInfoTask.TrackCallback {
    final Audio271183 owner;
    final AudioItem item;

    StreamCallback(Audio271183 audio271183, AudioItem audioitem)
    {
        owner = audio271183;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
	        case -3:
	        case -1:
	            owner.lastBadHtml = s;
	            break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo)
    {
        owner.showTrackInfo(item, trackinfo);
    }
}
