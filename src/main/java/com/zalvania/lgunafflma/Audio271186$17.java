package com.zalvania.lgunafflma;

final class Audio271186$17 extends Object implements
        TrackInfoListener {
	final Audio271186 outer;
	private final AudioItem item;
	
	Audio271186$17(Audio271186 _object, AudioItem _item) {
        outer = _object;
        item = _item;
    }

	@Override
	public final void onTrackInfo(final com.zalvania.lgunafflma
 .TrackInfo trackInfo) {
		// Dialog 3 and the pending display runnable are removed before dialog 2 is shown.
		outer.removeDialog(3);
		outer.removeTrackInfoDisplayRunnable();
		// Title and description always come from the item. Only artist, album and year come from
		// trackInfo.
		outer.trackTitle = item.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		}
		else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackNotes = "";
		outer.trackDescription = item.description;
		outer.setupTrackInfo();
		outer.showingTrackInfo = true;
		outer.hideTrackInfoDialog();
		outer.showDialog(2);
	}

}
