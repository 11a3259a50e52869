/*
 * Receives the result of a track-info request for one item: a loaded track goes to the owner's
 * onTrackInfoLoaded together with that item, and error text for codes -3 or -1 is kept in the
 * owner's lastBadHtml.
 */
package com.zalvania.lgunafflma;

final class Audio271202$16 implements StreamInfoTask.TrackCallback {
    Audio271202$16(Audio271202 audio, AudioItem audioItem) {
        owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 track) {
        this.owner.onTrackInfoLoaded(this.item, track);
    }

    @Override
    public final void onError(String errorString, int httpStatusCode) {
        // Other codes are ignored, so lastBadHtml keeps its previous value.
        if (httpStatusCode == -3 || httpStatusCode == -1) {
            this.owner.lastBadHtml = errorString;
        }
    }
    
    final Audio271202 owner;
    final AudioItem item;
}
