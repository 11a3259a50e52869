/*
 * Handles fetched track info for one item: clears dialog 3 and the pending fetch, then fills the
 * outer activity's track-info fields and shows dialog 2. Artist, album and year become empty
 * strings when the result is null, while the title and description always come from the item.
 */
package com.zalvania.lgunafflma;

final class Audio271186$17 extends Object implements
        TrackInfoCallback {
	final Audio271186 outer;
	private final AudioItem item;
	
	Audio271186$17(Audio271186 _object, AudioItem _item) {
        outer = _object;
        item = _item;
    }

	@Override
	public final void onTrackInfo(final com.zalvania.lgunafflma
 .TrackInfo trackInfo) {
		// Dialog 3 is removed and the fetch is forgotten before dialog 2 is shown.
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// Removing dialog 2 first makes showDialog build it anew from the updated fields instead
		// of reusing the old instance.
		outer.removeDialog(2);
		outer.showDialog(2);
	}

}
