/*
 * Handles the track info result for one item by clearing the owner's pending request, copying
 * artist, album and year into the owner (empty strings when the result is null), and then showing
 * dialog 2.
 */
package com.zalvania.lgunafflma;

final class Audio271189$17 implements TrackInfoCallback {
	
	private final Audio271189 owner;
	private final AudioItem item;
	
	Audio271189$17(final Audio271189 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		
		owner.infoTask = null;
		owner.pendingItem = null;
		this.owner.trackInfoTitle = item.title;
		
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		// Removing dialog 2 before showing it again makes Android rebuild the dialog, so it picks
		// up the new field values.
		owner.removeDialog(2);
		this.owner.showDialog(2);
	}
}
