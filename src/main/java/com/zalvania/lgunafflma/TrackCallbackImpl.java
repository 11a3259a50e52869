/*
 * Passes stream track info for one item to the activity; for error codes -1 and -3 only, it keeps
 * the returned HTML in lastBadHtml, and other codes are ignored.
 */
package com.zalvania.lgunafflma;

final class TrackCallbackImpl implements StreamInfoTask.TrackCallback {
    final Audio271182 activity;
    final AudioItem item;

    TrackCallbackImpl(Audio271182 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        Audio271182.access$3300(this.activity, this.item, trackInfo);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case -1:
            case -3:
                this.activity.lastBadHtml = html;
                return;
        }
    }
}
