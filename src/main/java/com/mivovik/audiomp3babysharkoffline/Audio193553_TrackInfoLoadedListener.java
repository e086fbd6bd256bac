package com.mivovik.audiomp3babysharkoffline;

final class Audio193553_TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio193553 activity;
    final AudioItem item;

    Audio193553_TrackInfoLoadedListener(final Audio193553 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // With null trackInfo, artist, album and year become empty strings; title and description
        // always come from the item. The scroll position is reset before dialog 2 is
        // shown.
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared; TrackInfo supplies no value for this field.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
