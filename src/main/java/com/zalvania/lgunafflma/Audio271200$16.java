/*
 * Result listener that passes each load result, with its captured item, to Audio271200 and may
 * store status text on the outer object.
 */
package com.zalvania.lgunafflma;

final class Audio271200$16 implements MetadataTask2.ResultListener {
    final Audio271200 outer;
    final AudioItem item;

    Audio271200$16(Audio271200 this$0, AudioItem audioitem) {
        outer = this$0;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        Audio271200.access$3300(outer, item, loadResult);
    }

    @Override
    public final void onStatus(String result, int numberReturned) {
        // Only a count of -3 or -1 stores the text in lastBadHtml; any other count leaves it
        // unchanged.
        if (numberReturned != -3 && numberReturned != -1)
        {
            return;
        } else
        {
            outer.lastBadHtml = result;
            return;
        }
    }
}
