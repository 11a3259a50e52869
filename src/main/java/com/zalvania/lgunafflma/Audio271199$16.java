/*
 * Receives the track lookup result for one AudioItem from StreamInfoTask and passes it to the
 * owning Audio271199.
 */
package com.zalvania.lgunafflma;

final class Audio271199$16 implements StreamInfoTask.TrackCallback {
    final Audio271199 owner;
    final AudioItem item;

    Audio271199$16(Audio271199 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -1 and -3 fall through to store the HTML; any other code, such as -2, returns
        // at default.
        switch (code) {
            default: 
                return;
            case -1: 
            case -3: 
        }
        owner.lastBadHtml = html;
    }
}
