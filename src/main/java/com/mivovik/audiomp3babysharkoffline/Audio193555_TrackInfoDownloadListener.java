package com.mivovik.audiomp3babysharkoffline;

final class Audio193555_TrackInfoDownloadListener
  implements HtmlTrackInfoTask.DownloadListener
{
  final Audio193555 activity;
  final AudioItem item;
  
  Audio193555_TrackInfoDownloadListener(Audio193555 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    activity.showTrackInfo(item, metadata);
  }
  
  @Override
  public final void onError(String error, int param)
  {
    // Codes -1 and -3 both store the error text for the track info view; other codes are ignored.
    switch (param)
    {
    case -1: 
    case -3: 
      activity.lastTrackInfoHtml = error;
    }
  }
}
