package com.mivovik.audiomp3babysharkoffline;

import android.widget.Toast;

final class Audio193555_TrackInfoFailedRunnable
  implements Runnable
{
  final Audio193555 activity;
  
  Audio193555_TrackInfoFailedRunnable(Audio193555 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is removed first so it does not stay over the toast.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
