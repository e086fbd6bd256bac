/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got. The track info
 * fields and dialog 2 are not touched.
 */
package com.mivovik.audiomp3babysharkoffline;

import android.widget.Toast;

final class Audio193548_TrackInfoFailedRunnable implements Runnable
{
	final Audio193548 outer;

	Audio193548_TrackInfoFailedRunnable(Audio193548 audio)
	{
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
