/*
 * Callback for a stream-info lookup that passes successful track info and the item to the
 * activity, and keeps the failing HTML for two error codes.
 */
package com.zalvania.lgunafflma;

final class Audio271210$16 implements StreamInfoTask.TrackCallback {
    final Audio271210 activity;
    final AudioItem item;
    Audio271210$16(Audio271210 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String lastBadHtml, int errorStatus) {
        // Only status codes -3 and -1 store the HTML; every other code is ignored.
        if (errorStatus != -3 && errorStatus != -1) {
            return;
        }
        this.activity.lastBadHtml = lastBadHtml;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        Audio271210.access$3300(this.activity, this.item, trackInfo2);
    }
}
