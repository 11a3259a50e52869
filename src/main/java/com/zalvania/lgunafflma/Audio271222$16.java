/*
 * Forwards track info for one item to its Audio271222 through showTrackInfo; an error changes
 * nothing but lastErrorHtml, and only for the two codes listed below.
 */
package com.zalvania.lgunafflma;

final 
class Audio271222$16 implements StreamInfoTask.TrackCallback
{
    final Audio271222 outer;
    final AudioItem item;
    
    Audio271222$16(Audio271222 outer, AudioItem item) {
    	this.outer = outer;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String tag, int errorCode) {
        // Only these error codes keep the error text
        switch (errorCode) {
        	case -3:
        	case -1:
        		outer.lastErrorHtml = tag;
        }
    }
}
