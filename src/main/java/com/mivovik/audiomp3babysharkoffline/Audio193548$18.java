package com.mivovik.audiomp3babysharkoffline;

final class Audio193548$18 implements Runnable
{
	final Audio193548 outer;
	final AudioItem item;

	Audio193548$18(Audio193548 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio193548.access$5100(outer);
		Audio193548.access$5300(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoFileName = item.fileName;
		Audio193548.access$4900(outer);
		outer.infoDialogPending = true;
		outer.showDialog(2);
	}
}
