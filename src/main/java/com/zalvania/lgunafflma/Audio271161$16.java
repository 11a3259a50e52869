/*
 * Forwards the outcome of a metadata task for one item: a result goes, with that item, to
 * Audio271161.showTrackInfo on the owner, and a failure may keep the returned html.
 */
package com.zalvania.lgunafflma;

final class Audio271161$16
        implements MetadataTask2.ResultListener {

    Audio271161$16(Audio271161 audio271161, AudioItem audioitem) {
        owner = audio271161;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult) {
        Audio271161.showTrackInfo(owner, item, loadresult);
    }

    @Override
    public final void onFailure(String html, int code) {
        // Only codes -1 and -3 store the html in lastBadHtml, replacing any earlier value. Every
        // other code returns and leaves the owner unchanged.
        switch (code) {
            default:
                return;

            case -1:
            case -3:
                owner.lastBadHtml = html;
                break;
        }
    }

    final Audio271161 owner;
    final AudioItem item;
}
