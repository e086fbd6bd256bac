/*
 * Drives each playlist manager service directly, without an activity, through its LOAD, EXPAND,
 * SAVE and CANCEL actions. Each test checks the broadcast a job sends, the status it writes to the
 * manager's preferences and the playlist it leaves behind the manager's static getter. The runner
 * makes one instance per parameter row, and setUp creates the service and empties that static
 * playlist. start clears earlier broadcasts, delivers the intent and idles the worker looper, so
 * the job has ended and sent everything before the assertions run.
 */
package com.mivovik.audiomp3babysharkoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each of the six playlist managers, started with the intents its activity sends. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String P = "com.mivovik.audiomp3babysharkoffline.";
	/**
	 * Extra keys share this prefix without the screen name, while actions, broadcasts and the
	 * preferences file name include it.
	 */
	private static final String EXTRA = P + "PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each row gives the screen name, the manager class and the suffix of its static get/set
		// pair; the first manager calls it LoadedPlaylist, the rest CurrentPlaylist.
		return Arrays.asList(new Object[][] {
				{"Audio193547", Audio193547_PlaylistManager.class, "LoadedPlaylist"},
				{"Audio193548", Audio193548_PlaylistManager.class, "CurrentPlaylist"},
				{"Audio193550", Audio193550_PlaylistManager.class, "CurrentPlaylist"},
				{"Audio193552", Audio193552_PlaylistManager.class, "CurrentPlaylist"},
				{"Audio193553", Audio193553_PlaylistManager.class, "CurrentPlaylist"},
				{"Audio193555", Audio193555_PlaylistManager.class, "CurrentPlaylist"}});
	}

	private final String screen;
	private final Class<? extends IntentService> managerClass;
	private final String playlistAccessor;
	private final String file;
	private Application app;
	private ServiceController<? extends IntentService> manager;
	private int startId;

	public PlaylistManagerTest(String screen, Class<? extends IntentService> managerClass, String playlistAccessor) {
		this.screen = screen;
		this.managerClass = managerClass;
		this.playlistAccessor = playlistAccessor;
		this.file = screen + "_playlist.json";
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		manager = Robolectric.buildService(managerClass).create();
		// Emptying the manager's static playlist keeps a list left by an earlier test from being
		// expanded or saved here.
		setPlaylist(null);
	}

	@Test
	public void loadsASavedPlaylist() throws Exception {
		new Playlist.PlaylistStorage(screenPlaylist()).write(app, file);

		// 86400000 ms is one day; the file was just written, so it is younger and loads with
		// status FRESH.
		Intent done = start(load(file, 86400000L), "PLAYLIST_LOADED");

		assertEquals(file, done.getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.FRESH.name(), status());
		assertEquals(screenPlaylist().size(), getPlaylist().size());
	}

	@Test
	public void aMissingOrUnreadableFileIsNotLoaded() throws Exception {
		Intent done = start(load(file, 86400000L), "PLAYLIST_NOT_LOADED");

		assertEquals(PlaylistStatus.NOT_FOUND.name(), done.getStringExtra(EXTRA + "STATUS"));

		// Once a file exists but its text is not a stored playlist, the same load reports
		// ERROR_LOADING instead of NOT_FOUND.
		try (OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes());
		}
		done = start(load(file, 86400000L), "PLAYLIST_NOT_LOADED");
		assertEquals(PlaylistStatus.ERROR_LOADING.name(), done.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void aFileOlderThanTheMaximumAgeIsStaleUnlessTheAgeIsZero() throws Exception {
		new Playlist.PlaylistStorage(screenPlaylist()).write(app, file);
		// Backdating by 90000000 ms makes the file 25 hours old, one hour past the one-day limit
		// below; a maximum age of 0 then loads it anyway.
		assertTrue(app.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 90000000L));

		Intent done = start(load(file, 86400000L), "PLAYLIST_NOT_LOADED");
		assertEquals(PlaylistStatus.STALE.name(), done.getStringExtra(EXTRA + "STATUS"));

		start(load(file, 0L), "PLAYLIST_LOADED");
	}

	@Test
	public void expandsTheArraysThenSaves() throws Exception {
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
		// The template carries only the id; the arrays come with the EXPAND intent, and the id
		// must come back in the PLAYLIST_ID extra.
		template.id = screen + "/playlist";
		setPlaylist(template.build());

		Intent expanded = start(expand(), "PLAYLIST_EXPANDED");

		assertEquals(screen + "/playlist", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = getPlaylist();
		List<String> urls = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			urls.add(playlist.getUrl(i));
		}
		List<String> expected = new ArrayList<>(Arrays.asList(screen + "/track1.ogg", screen + "/track2.ogg", screen + "/track3.ogg"));
		// This screen's arrays hold two remote entries after its three local tracks, so its
		// expanded list has five urls.
		if (screen.equals("Audio193553")) {
			expected.addAll(Arrays.asList("http://localhost:8000/Audio193553/remote.ogg", "http://localhost:8000/stream"));
		}
		assertEquals(expected, urls);
		assertEquals("Track 2", playlist.getItem(1).title);
		assertTrue(hasBroadcast("PLAYLIST_SAVED"));
		assertEquals(PlaylistStatus.SAVED.name(), status());
		assertTrue(app.getFileStreamPath(file).isFile());
	}

	@Test
	public void savesTheCurrentPlaylistAsJson() throws Exception {
		Playlist playlist = screenPlaylist();
		// Index 1 is set before saving so the read-back shows that the current position is stored,
		// not only the order.
		playlist.setCurrentIndex(1);
		setPlaylist(playlist);

		start(new Intent(action("SAVE")).putExtra(EXTRA + "FILENAME", file), "PLAYLIST_SAVED");

		Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
		storage.load(app, file);
		Playlist read = storage.read(app);
		assertEquals(playlist.id, read.id);
		assertEquals(1, read.getCurrentIndex());
		assertTrue(read.hasSameOrder(playlist));
	}

	@Test
	public void anEmptyFileNameIsAnError() {
		// An empty name differs from a missing file: it gives the ERROR broadcast rather than
		// PLAYLIST_NOT_LOADED.
		Intent loadError = start(load("", 86400000L), "ERROR");
		assertEquals(PlaylistStatus.ERROR_LOADING.name(), loadError.getStringExtra(EXTRA + "STATUS"));

		setPlaylist(screenPlaylist());
		Intent saveError = start(new Intent(action("SAVE")).putExtra(EXTRA + "FILENAME", ""), "ERROR");
		assertEquals(PlaylistStatus.ERROR_SAVING.name(), saveError.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void aCancelStopsTheJobsThatFollow() throws Exception {
		new Playlist.PlaylistStorage(screenPlaylist()).write(app, file);
		// CANCEL sends nothing the test waits for, so null is passed; the cancel then holds for
		// the next starts, and both a load of a good file and an expand end in ERROR.
		start(new Intent(action("CANCEL")), null);

		Intent error = start(load(file, 86400000L), "ERROR");

		assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), error.getStringExtra(EXTRA + "STATUS"));

		setPlaylist(screenPlaylist());
		error = start(expand(), "ERROR");
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), status());
	}

	/** Delivers the intent as startService does, waits for the manager's worker thread, and returns the broadcast named. */
	private Intent start(Intent intent, String broadcast) {
		// Clearing first keeps the lookup below from returning a broadcast left by a previous job.
		shadowOf(app).clearBroadcastIntents();
		manager.withIntent(intent).startCommand(0, ++startId);
		// The IntentService handles intents on its own looper, read by reflection; idling it runs
		// the queued job to its end before the broadcasts are read.
		Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
		shadowOf(worker).idle();
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (sent.getAction().equals(P + screen + ".PlaylistManager.broadcast." + broadcast)) {
				return sent;
			}
		}
		// A null name means no broadcast is expected; any other name that is absent fails the
		// test, listing what was sent.
		if (broadcast != null) {
			throw new AssertionError("no " + broadcast + " in " + shadowOf(app).getBroadcastIntents());
		}
		return null;
	}

	private boolean hasBroadcast(String broadcast) {
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (sent.getAction().equals(P + screen + ".PlaylistManager.broadcast." + broadcast)) {
				return true;
			}
		}
		return false;
	}

	private String action(String name) {
		return P + screen + ".PlaylistManager.action." + name;
	}

	private Intent load(String fileName, long maxAge) {
		return new Intent(action("LOAD")).putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent expand() {
		return new Intent(action("EXPAND"))
				.putExtra(EXTRA + "FILES_RES_ID", array("files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
				.putExtra(EXTRA + "FILENAME", file)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private int array(String name) {
		// Arrays are found by name, such as Audio193548_track_files, so one test body serves each
		// screen; an unknown name gives 0.
		return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
	}

	private Playlist screenPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.id = screen + "/playlist";
		// Builds the screen's list straight from its arrays, without the manager, for tests that
		// write it to a file or set it before a job.
		return expander.fromResources(app, array("files"), array("titles"), array("descriptions"), array("types")).build();
	}

	private String status() {
		// The manager keeps its last status as an enum name under STATUS in a preferences file
		// named after it; null means none was written.
		return app.getSharedPreferences(P + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
	}

	private Playlist getPlaylist() {
		// Reflection is used because the accessor names differ between managers, as the parameter
		// row gives them.
		Playlist playlist = ReflectionHelpers.callStaticMethod(managerClass, "get" + playlistAccessor);
		assertNotNull(playlist);
		return playlist;
	}

	private void setPlaylist(Playlist playlist) {
		ReflectionHelpers.callStaticMethod(managerClass, "set" + playlistAccessor, ReflectionHelpers.ClassParameter.from(Playlist.class, playlist));
	}
}
