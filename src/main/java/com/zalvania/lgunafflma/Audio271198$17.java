/*
 * Handles a track-info result for one item: closes dialog 3, fills the activity's track-info
 * fields from the item's title and description and from trackInfo, then marks track info as
 * showing and opens dialog 2.
 */
package com.zalvania.lgunafflma;

final class Audio271198$17 implements TrackInfoCallback {
	final Audio271198 audio;
	final AudioItem item;
	
	Audio271198$17(Audio271198 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
	    audio.removeDialog(3);
	    Audio271198.access$5300(audio);
		audio.trackInfoTitle = item.title;	                        	
		// A null result blanks artist, album and year rather than keeping earlier values.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";	                    		
		audio.trackInfoDescription = item.description;
		Audio271198.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio271198.access$5500(audio); 
		audio.showDialog(2);
	}
}
