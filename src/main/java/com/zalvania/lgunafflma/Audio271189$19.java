/*
 * Removes the owner's dialog 3 and shows a long toast saying that track info could not be
 * retrieved.
 */
package com.zalvania.lgunafflma;

import android.widget.Toast;

final class Audio271189$19 implements Runnable {
	
	private final Audio271189 owner;
	
	Audio271189$19(final Audio271189 owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
