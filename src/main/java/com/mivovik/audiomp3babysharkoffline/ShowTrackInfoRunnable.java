/*
 * Closes dialog 3 and opens dialog 2 for the item, filling in only its title and description. The
 * artist, album, year and Shoutcast fields are blanked and the scroll position is reset to the
 * top.
 */
package com.mivovik.audiomp3babysharkoffline;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio193550 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio193550 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Clearing both fields marks that no track-info lookup is still pending on the activity.
        activity.metadataTask = null; activity.pendingTrack = null;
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
