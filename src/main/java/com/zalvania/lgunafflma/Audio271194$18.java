/*
 * Runs the same sequence as the loaded-info callback without any TrackInfo: only title and URL
 * come from the item, and the other fields stay blank.
 */
package com.zalvania.lgunafflma;

final class Audio271194$18 implements Runnable {
	final Audio271194 outer;
	final AudioItem item;

	Audio271194$18(Audio271194 audio271194, AudioItem i) {
		outer = audio271194;
		item = i;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
		outer.prepareTrackInfo();
		outer.trackInfoReady = true;
		outer.updateTrackInfoView();
		outer.showDialog(2);
	}
}
