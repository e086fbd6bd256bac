/*
 * Exercises Playlist with its expander and storage classes directly: expanding m3u lists from
 * assets and from a local HTTP server, cancelling an expander, writing and reading every field as
 * JSON, rejecting missing or foreign files, and the next and previous rules under each repeat and
 * shuffle mode. The Robolectric application supplies the assets, resources and private files, and
 * the three-track list comes from one screen's resource arrays.
 */
package com.mivovik.audiomp3babysharkoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void expandReadsEachM3uEntryAndLeavesOutWhatCannotBeFetched() throws Exception {
		// Port 0 lets the system pick a free port, read back below to build the url, so the test
		// needs no fixed port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] m3u = "#EXTM3U\n#EXTINF:2,Remote tone\nhttp://127.0.0.1/tone.ogg\n# a comment\nAudio193548/track3.ogg\n".getBytes(StandardCharsets.UTF_8);
		server.createContext("/list.m3u", exchange -> {
			exchange.sendResponseHeaders(200, m3u.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(m3u);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
			new Playlist.PlaylistExpander(app);
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
			assertTrue(expander.isPending());

			// Types are matched without regard to case, since the PLAYLIST entry is expanded too;
			// the titles array is shorter than the files array and the descriptions array is
			// empty.
			Playlist playlist = expander.expand(
					new String[] {"Audio193548/more.m3u", url, "Audio193548/missing.m3u"},
					new String[] {"", ""}, new String[0], new String[] {"playlist", "PLAYLIST", "playlist"}).build();

			// Four tracks: two from the asset list more.m3u, then the remote tone and the untitled
			// asset path from the served list; missing.m3u adds none.
			assertEquals(4, playlist.size());
			assertEquals("Track 2", playlist.getItem(0).title);
			assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(1).type);
			assertEquals("Remote tone", playlist.getItem(2).title);
			assertEquals(AudioItem.TrackType.FILE, playlist.getItem(2).type);
			assertEquals("", playlist.getItem(3).title);
			// Expanding sets no current track, so the index is -1.
			assertEquals(-1, playlist.getCurrentIndex());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aCancelledExpanderBuildsNothing() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
		expander.cancel();
		// Once cancelled, build returns null even for a one-file list.
		assertNull(expander.expand(new String[] {"a.ogg"}, new String[0], new String[0], new String[0]).build());
	}

	@Test
	public void storageRoundTripsEveryField() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio193553/playlist", "Playlist 5");
		expander.folder = "Audio193553";
		expander.version = "2";
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Playlist playlist = expander.fromResources(app, R.array.Audio193553_track_files, R.array.Audio193553_track_titles,
				R.array.Audio193553_track_descriptions, R.array.Audio193553_track_types).build();
		playlist.getItem(0).artist = "Someone";
		playlist.state = AudioService.State.Paused;
		playlist.shuffle();
		// Index 4 is this screen's fifth file, its second remote entry, which the read-back shows
		// is a live stream.
		playlist.setCurrentIndex(4);

		new Playlist.PlaylistStorage(playlist).write(app, "round.json");
		Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
		storage.load(app, "round.json");
		Playlist read = storage.read(app);

		assertTrue(read.isSamePlaylist(playlist));
		assertFalse(read.isEqualTo(playlist));
		assertTrue(read.hasSameOrder(playlist));
		assertEquals("Playlist 5", read.name);
		assertEquals("Audio193553", read.folder);
		assertEquals("2", read.version);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
		assertEquals(AudioService.State.Paused, read.state);
		assertEquals(4, read.getCurrentIndex());
		assertTrue(read.getCurrentItem().type.isLiveStream());
		assertEquals(AudioItem.TrackType.FILE, read.getItem(3).type);
		assertEquals("Someone", read.getItem(0).artist);
	}

	@Test
	public void storageLoadFailsOnMissingOrForeignFiles() throws Exception {
		try {
			// A missing file throws FileNotFoundException, while valid JSON that is an array loads
			// without throwing and sets hasFailed.
			new Playlist.PlaylistStorage().load(app, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		try (FileOutputStream out = app.openFileOutput("foreign.json", 0)) {
			out.write("[1, 2]".getBytes(StandardCharsets.UTF_8));
		}
		Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
		storage.load(app, "foreign.json");
		assertTrue(storage.hasFailed());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatModeAndWrap() {
		Playlist playlist = threeTracks();
		// With no current track, previous wraps to the last index, 2, and a manual next from there
		// wraps to 0.
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.Advance.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.setCurrentIndex(2);
		// At the last track an automatic advance under the initial repeat mode stops and returns
		// false; ONE_TRACK replays index 2, a manual next still wraps to 0, and ALL_TRACKS wraps
		// the automatic advance to 0.
		assertFalse(playlist.next(Playlist.Advance.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.next(Playlist.Advance.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.Advance.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.next(Playlist.Advance.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void underShuffleNextAndPreviousWalkOneOrderOfAllTracks() {
		Playlist playlist = threeTracks();
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Playlist sequential = threeTracks();
		// Shuffling repeats until the order differs from the sequential list, since a shuffle of
		// three tracks can come out unchanged.
		while (playlist.hasSameOrder(sequential)) {
			playlist.shuffle();
		}
		List<Integer> walked = new ArrayList<>();
		// From no current track, automatic advances visit each of the three once and then return
		// false.
		while (playlist.next(Playlist.Advance.AUTOMATIC)) {
			walked.add(playlist.getCurrentIndex());
		}
		assertEquals(3, new HashSet<>(walked).size());
		assertNotEquals(Arrays.asList(0, 1, 2), walked);
		// From the last walked track previous goes back to the second, and from the first it wraps
		// to the third, so previous follows the shuffled order too.
		playlist.previous();
		assertEquals(walked.get(1), (Integer) playlist.getCurrentIndex());
		playlist.setCurrentIndex(walked.get(0));
		playlist.previous();
		assertEquals(walked.get(2), (Integer) playlist.getCurrentIndex());
	}

	private Playlist threeTracks() {
		return new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio193547_track_files,
				R.array.Audio193547_track_titles, R.array.Audio193547_track_descriptions, R.array.Audio193547_track_types).build();
	}
}
