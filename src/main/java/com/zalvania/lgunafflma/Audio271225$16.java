/*
 * Forwards stream track details for one AudioItem to its Audio271225 through access$3300, and on
 * error keeps the response text only for codes -3 and -1.
 */
package com.zalvania.lgunafflma;

final class Audio271225$16 implements StreamInfoTask.TrackCallback {
    final Audio271225 audio;
    final AudioItem item;

    Audio271225$16(Audio271225 audioservice, AudioItem audioitem) {
        this.audio = audioservice;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails)
    {
        Audio271225.access$3300(this.audio, this.item, trackDetails);
    }

    @Override
    public final void onError(String lastBadHtml, int lastBadCode)
    {
        // Only these error codes keep the response text
        if ((lastBadCode == -3) || (lastBadCode == -1)) {
            // Any other code leaves lastBadHtml as it was.
            audio.lastBadHtml = lastBadHtml;
        }
    }
}
