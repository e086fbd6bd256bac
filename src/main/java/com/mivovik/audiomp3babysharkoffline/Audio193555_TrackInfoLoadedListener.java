/*
 * Applies a finished track-info lookup to the activity. It closes dialog 3 and clears the pending
 * request. Artist, album and year come from the result, or are blanked when it is null, while
 * title and description always come from the item. It then resets the scroll and opens dialog 2.
 */
package com.mivovik.audiomp3babysharkoffline;

final class Audio193555_TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio193555 activity;
  final AudioItem item;
  
  Audio193555_TrackInfoLoadedListener(Audio193555 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    activity.pendingTrackInfoTask = null; activity.pendingTrackItem = null;
    activity.trackInfoTitle = item.title;
    // A null result still opens dialog 2, with the same fields Audio193555_ShowTrackInfoRunnable
    // sets.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
