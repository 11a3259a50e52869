/*
 * Passes loaded TrackInfo2, together with its item, to showTrackInfo on the Audio271155 screen. On
 * failure it stores the returned HTML in lastBadHtml.
 */
package com.zalvania.lgunafflma;

final class AudioItemLoadListener implements TrackInfoLoader.TrackCallback {

    AudioItemLoadListener(Audio271155 screen, AudioItem audioItem) {
        outer = screen;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onLoadFailed(String html, int status) {
        switch (status) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;
            case -4:
            case -2:
            // Statuses other than -3 and -1 leave lastBadHtml unchanged.
            default:
                return;
        }
    }

    final Audio271155 outer;

    final AudioItem item;
}
