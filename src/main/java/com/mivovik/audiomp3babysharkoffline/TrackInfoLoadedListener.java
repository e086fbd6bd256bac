/*
 * Handles the result of a track-info lookup for one item. It closes dialog 3 and clears the
 * pending lookup, fills the activity's track-info fields from the item and the result, then opens
 * dialog 2 scrolled to the top.
 */
package com.mivovik.audiomp3babysharkoffline;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio193550 activity;
    final AudioItem item;

    TrackInfoLoadedListener(final Audio193550 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);
        activity.metadataTask = null; activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;

        // A null result falls back to empty strings, which gives the same display as
        // ShowTrackInfoRunnable: just the title and description.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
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
