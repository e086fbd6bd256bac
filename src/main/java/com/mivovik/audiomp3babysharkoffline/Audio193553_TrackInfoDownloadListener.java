package com.mivovik.audiomp3babysharkoffline;

final class Audio193553_TrackInfoDownloadListener implements HtmlTrackInfoTask.DownloadListener
{
    final Audio193553 activity;
    final AudioItem item;

    Audio193553_TrackInfoDownloadListener(final Audio193553 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only error codes -3 and -1 keep the page's URL in lastBadHtmlUrl; every other code is
        // ignored, and nothing else is updated here.
        switch (errorCode) {
            case -3:
                // fall through
            case -1:
            {
                activity.lastBadHtmlUrl = url;
                break;
            }
            default:
                break;
        }
    }
}
