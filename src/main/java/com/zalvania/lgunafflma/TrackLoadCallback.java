/*
 * Passes StreamInfoTask results to Audio271175: loaded info goes to onTrackInfoLoaded with the
 * stored item.
 */
package com.zalvania.lgunafflma;

import com.zalvania.lgunafflma.StreamInfoTask.TrackCallback;

final class TrackLoadCallback implements TrackCallback {
    final Audio271175 outer;
    final AudioItem item;

    TrackLoadCallback(final Audio271175 activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 info) {
        Audio271175.onTrackInfoLoaded(outer, item, info);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -1 and -3 store the message; -3 falls out of the switch to the final
        // assignment, and any other code returns with errorMessage unchanged.
        switch (code) {
            default:
                return;
            case -1:
                outer.errorMessage = message;
                return;
            case -3:
        }
        outer.errorMessage = message;
    }
}
