/*
 * Fills the activity's track-info fields from the item alone, setting artist, album, year and
 * shoutcast to empty strings and clearing the pending task and item. It then removes dialog 3 and
 * shows dialog 2 with the scroll position reset to the top.
 */
package com.mivovik.audiomp3babysharkoffline;

final class Audio193553_ShowTrackInfoRunnable implements Runnable
{
    final Audio193553 activity;
    final AudioItem item;

    Audio193553_ShowTrackInfoRunnable(final Audio193553 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.trackInfoItem = null;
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
