package com.mivovik.audiomp3babysharkoffline;

/* package */ final class ShowTrackInfoRunnable implements Runnable {

	final Audio193552 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio193552 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Only title and description come from the item. The other fields are set to empty
		// strings, and the dialog is prepared before they are filled.
		owner.removeDialog(3);

		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.populateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
