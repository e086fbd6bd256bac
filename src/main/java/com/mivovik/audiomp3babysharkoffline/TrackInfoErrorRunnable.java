/*
 * Removes dialog 3 from the owner, then shows a long toast saying track info could not be fetched.
 */
package com.mivovik.audiomp3babysharkoffline;

import android.widget.Toast;

/* package */ final class TrackInfoErrorRunnable implements Runnable {

	final Audio193552 owner;

	TrackInfoErrorRunnable(Audio193552 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
