/*
 * Forwards a track-info lookup result for one AudioItem to its Audio271159 through access$3300,
 * and records selected status messages in errorMessage.
 */
package com.zalvania.lgunafflma;

final class Audio271159$16 implements TrackInfoLookup.TrackCallback {

    final Audio271159 outer;
    final AudioItem item;

    Audio271159$16(Audio271159 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfoResult result) {
        Audio271159.access$3300(outer, item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // only the codes -3 and -1 keep their message
        if (code != -3 && code != -1) {
            return;
        }
        // Other codes return early, so any earlier message is kept.
        outer.errorMessage = message;
    }
}
