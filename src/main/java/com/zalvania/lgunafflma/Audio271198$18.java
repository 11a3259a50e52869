/*
 * Shows track info without looked-up metadata: after closing dialog 3 it blanks artist, album,
 * year and shoutcast, keeps the item's title and description, and opens dialog 2.
 */
package com.zalvania.lgunafflma;

final class Audio271198$18 implements Runnable {
	final Audio271198 audio;
	final AudioItem item;
	
	Audio271198$18(Audio271198 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
        audio.removeDialog(3);
        Audio271198.access$5300(audio);
		// Here access$5500 runs before the fields are filled.
		Audio271198.access$5500(audio); 
		audio.trackInfoTitle = item.title;	                        	
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";	                    		
		audio.trackInfoDescription = item.description;
		Audio271198.access$5100(audio);
		audio.showingTrackInfo = true;	                   	
		audio.showDialog(2);
	}
}
