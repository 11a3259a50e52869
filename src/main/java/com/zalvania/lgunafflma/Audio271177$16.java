/*
 * Receives the outcome of a MetadataTask2 request for one AudioItem. A result goes to the
 * Audio271177 instance's showTrackInfo together with the item, and error codes -3 and -1 store the
 * reported HTML on that instance.
 */
package com.zalvania.lgunafflma;

final class Audio271177$16 implements MetadataTask2.ResultListener {
    final Audio271177 this$0;
    final AudioItem val$item;
    
    Audio271177$16(final Audio271177 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Case -3 falls through to -1, so both store the string, and every other code is ignored.
        switch (n) {
            default: {
                break;
            }
            case -3:
            case -1: {
                this.this$0.lastBadHtml = lastBadHtml;
            }
        }
    }
    
    @Override
    public final void onResult(final LoadResult loadResult) {
        // The captured item is passed along so showTrackInfo knows which track the result belongs
        // to.
        this.this$0.showTrackInfo(this.val$item, loadResult);
    }
}
