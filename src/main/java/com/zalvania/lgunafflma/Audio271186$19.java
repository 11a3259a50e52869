/*
 * Closes dialog 3 on the outer activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.zalvania.lgunafflma;

final class Audio271186$19 extends Object implements Runnable {
    final Audio271186 outer;
    
    Audio271186$19(Audio271186 _object) {
        super();
        outer = _object;
    }

	@Override
	public final void run() {
		outer.removeDialog(3);
		android.widget.Toast.makeText(outer,
			R.string.unable_to_get_track_info,
			android.widget.Toast.LENGTH_LONG).show();
	}
}
