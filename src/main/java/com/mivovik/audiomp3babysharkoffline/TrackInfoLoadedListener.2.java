package com.mivovik.audiomp3babysharkoffline;

/* package */ final class TrackInfoLoadedListener implements TrackInfoListener {

	final Audio193552 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audio193552 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo ti) {
		// Dialog 3 is removed before dialog 2 is shown. A null TrackInfo leaves artist, album and
		// year as empty strings rather than null.
		owner.removeDialog(3);
		owner.clearTrackInfo();

		owner.trackInfoTitle = item.title;
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.populateTrackInfo();
		owner.showingTrackInfo = true;
		// Here the dialog is prepared after the fields are populated.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
