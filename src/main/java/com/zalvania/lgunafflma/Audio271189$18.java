/*
 * Fallback that clears the owner's pending track info request and shows dialog 2 with only the
 * item's title and description. Artist, album, year and the Shoutcast field are set to empty
 * strings.
 */
package com.zalvania.lgunafflma;

final class Audio271189$18 implements Runnable {
	
	private final Audio271189 owner;
	private final AudioItem item;
	
	Audio271189$18(final Audio271189 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.removeDialog(2);
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		
		this.owner.showDialog(2);
	}
}
