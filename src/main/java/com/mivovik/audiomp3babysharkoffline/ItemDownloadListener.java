package com.mivovik.audiomp3babysharkoffline;

final class ItemDownloadListener implements HtmlTrackInfoTask.DownloadListener {
    final Audio193550 activity;
    final AudioItem item;

    ItemDownloadListener(final Audio193550 activity, final AudioItem i) {
        this.activity = activity;
        item = i;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String message, final int size) {
        // Only codes -3 and -1 keep the message as the activity's lastHtml; other codes are
        // ignored.
        switch (size) {
            case -3:
            case -1:
                activity.lastHtml = message;
                break;
        }
    }
}
