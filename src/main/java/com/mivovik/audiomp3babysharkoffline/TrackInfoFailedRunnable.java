/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivovik.audiomp3babysharkoffline;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio193550 activity;

    TrackInfoFailedRunnable(final Audio193550 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
