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
  public final void onError(String url, int code)
  {
    // Codes -1 and -3 both store the URL for the track info view; other codes are ignored.
    switch (code)
    {
    case -1: 
    case -3: 
      activity.lastBadHtmlUrl = url;
    }
  }
}
