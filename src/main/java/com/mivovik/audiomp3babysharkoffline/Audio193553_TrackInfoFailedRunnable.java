/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving the
 * activity's track-info fields unchanged.
 */
package com.mivovik.audiomp3babysharkoffline;

import android.widget.Toast;

final class Audio193553_TrackInfoFailedRunnable implements Runnable
{
    final Audio193553 activity;

    Audio193553_TrackInfoFailedRunnable(final Audio193553 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
