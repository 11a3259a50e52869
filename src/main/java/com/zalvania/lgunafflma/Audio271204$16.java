/*
 * Passes the stream-info result for one AudioItem, together with that item, to
 * Audio271204.access$3300. On failure, only reasons -3 and -1 store their message in
 * trackErrorMessage; any other reason is ignored.
 */
package com.zalvania.lgunafflma;

final class Audio271204$16 implements StreamInfoTask.TrackCallback {
    final Audio271204 outer;
    final AudioItem item;

    Audio271204$16(Audio271204 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result) {
        Audio271204.access$3300(this.outer, this.item, result);
    }

    @Override
    public final void onFailure(String error, int reason) {
        if (reason == -3 || reason == -1) {
            this.outer.trackErrorMessage = error;
        }
    }

}
