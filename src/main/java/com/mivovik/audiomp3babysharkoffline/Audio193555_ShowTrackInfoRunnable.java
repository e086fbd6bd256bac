/*
 * Shows track info built only from the item's own title and description. It closes dialog 3,
 * clears the activity's pending track-info request, blanks artist, album, year and shoutcast,
 * resets the scroll to the top, and opens dialog 2.
 */
package com.mivovik.audiomp3babysharkoffline;

final class Audio193555_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio193555 activity;
  final AudioItem item;
  
  Audio193555_ShowTrackInfoRunnable(Audio193555 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is removed before the fields change and dialog 2 is shown last, after every field
    // is set.
    activity.removeDialog(3);
    activity.pendingTrackInfoTask = null; activity.pendingTrackItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
