/*
 * Receives StreamInfoTask's track result for one AudioItem: a loaded track is passed with that
 * item to Audio271224.access$3300 on the outer instance, and a failure records its message in the
 * outer errorMessage.
 */
package com.zalvania.lgunafflma;

final class Audio271224$16
implements StreamInfoTask.TrackCallback {
    final Audio271224 outer;
    final AudioItem item;


    Audio271224$16(Audio271224 this$0, AudioItem audioItem) {
        this.outer = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackInfo2 trackInfo) {
        Audio271224.access$3300(this.outer, this.item, trackInfo);
    }

    @Override
    public final void onLoadFailed(String msg, int statusCode) {
        // Only status codes -3 and -1 store the message; any other code leaves errorMessage
        // unchanged.
        switch (statusCode) {
            case -3: {
                this.outer.errorMessage = msg;
                break;
            }
            case -1: {
                this.outer.errorMessage = msg;
            }
        }
    }
}
