/*
 * Fills the outer screen's track-info fields from the bound item and a loaded TrackInfo, blanking
 * artist, album and genre when it is null, then swaps dialog 3 for dialog 2.
 */
package com.zalvania.lgunafflma;

final class Audio271194$17 implements TrackInfoCallback {
	final Audio271194 outer;
	final AudioItem item;

	Audio271194$17(Audio271194 audio271194, AudioItem i) {
		outer = audio271194;
		item = i;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.infoTitle = item.title;
		if (trackinfo != null) {
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoGenre = trackinfo.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoUrl = item.url;
		outer.prepareTrackInfo();
		// trackInfoReady is set only after prepareTrackInfo has run on the filled fields and
		// before the view update.
		outer.trackInfoReady = true;
		outer.updateTrackInfoView();
		outer.showDialog(2);
	}
}
