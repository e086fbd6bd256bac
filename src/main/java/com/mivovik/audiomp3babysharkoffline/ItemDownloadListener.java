/*
 * Passes HTML track-info download callbacks to the activity. Metadata goes to showTrackInfo
 * together with the item this listener was built for, and some error codes record the failing url.
 */
package com.mivovik.audiomp3babysharkoffline;

final class ItemDownloadListener implements HtmlTrackInfoTask.DownloadListener {
    final Audio193550 activity;
    final AudioItem item;

    ItemDownloadListener(final Audio193550 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        // Uses the item fixed at construction, so each download must get its own listener.
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 keep the url as the activity's lastBadHtmlUrl; other codes are
        // ignored.
        switch (code) {
            case -3:
            case -1:
                activity.lastBadHtmlUrl = url;
                break;
        }
    }
}
