/*
 * Callback for one AudioItem: track info is handed to Audio271203.showTrackInfo together with that
 * item, and some errors record the supplied HTML on the outer Audio271203.
 */
package com.zalvania.lgunafflma;

final class Audio271203$16 implements StreamInfoTask.TrackCallback {
    final Audio271203 this$0;
    final AudioItem item;
    
    Audio271203$16(final Audio271203 player, final AudioItem item) {
        this.this$0 = player;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        Audio271203.showTrackInfo(this.this$0, this.item, trackInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int errorCode) {
        // Case -3 falls through into -1, so both store lastBadHtml; other codes are ignored.
        switch (errorCode) {
            case -3: {
                this.this$0.lastBadHtml = lastBadHtml;
            }
            case -1: {
                this.this$0.lastBadHtml = lastBadHtml;
            }
            default: {
            }
        }
    }
}
