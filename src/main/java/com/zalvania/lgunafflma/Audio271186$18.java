/*
 * Shows dialog 2 for the item with only its title and description, after dropping dialog 3 and the
 * pending fetch. Artist, album, year and shoutcast are blanked, and the scroll position resets to
 * the top.
 */
package com.zalvania.lgunafflma;

final class Audio271186$18 extends Object implements Runnable {
    private final AudioItem item;
    final Audio271186 outer;
    
    Audio271186$18(Audio271186 _object, AudioItem audioitem) {
        super();
        outer = _object;
        item = audioitem;
    }

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingTrackItem = null;
		outer.removeDialog(2);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
