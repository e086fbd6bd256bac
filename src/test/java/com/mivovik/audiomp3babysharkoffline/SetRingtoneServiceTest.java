/*
 * Tests SetRingtoneService by starting it through Robolectric with extras keyed under the prefix
 * P, idling its worker looper, and reading the single broadcast it sends back, whose action suffix
 * names the outcome. setUp mounts external storage, registers Host.MediaStoreStandIn under the
 * MediaStore authority so that inserted rows can be inspected, and creates the service. Each start
 * call then delivers one intent with a new start id. The success test checks the copied file, the
 * default sound URI and its MediaStore flag for three sound types, and the failure test covers a
 * live stream, an absent asset and removed storage.
 */
package com.mivovik.audiomp3babysharkoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** SetRingtoneService, started with the intent the activities build. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * The same prefix begins the extra keys and the broadcast actions, so start strips it and
	 * returns, for example, RINGTONE_SET from the full action name.
	 */
	private static final String P = "com.mivovik.audiomp3babysharkoffline.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private Host.MediaStoreStandIn mediaStore;
	private ServiceController<SetRingtoneService> service;
	/**
	 * This value is pre-incremented on each start, so the loop in the first test passes start ids
	 * 1, 2 and 3.
	 */
	private int startId;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mediaStore = Robolectric.setupContentProvider(Host.MediaStoreStandIn.class, MediaStore.AUTHORITY);
		service = Robolectric.buildService(SetRingtoneService.class).create();
	}

	@Test
	public void setsAnAssetTrackAsEachSoundType() {
		Playlist playlist = playlist("Audio193547");
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
		// Index i pairs types, dirs and flags, so the three arrays must stay in the same order.
		for (int i = 0; i < types.length; i++) {
			assertEquals("RINGTONE_SET", start(playlist.getItem(0), playlist.folder, types[i]));

			// The copy is expected in the public directory for that sound type, under the asset's
			// file name track1.ogg, and it must not be empty.
			File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "track1.ogg");
			assertTrue(file.length() > 0);
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			ContentValues row = mediaStore.rows.get((int) ContentUris.parseId(sound) - 1);
			assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			assertTrue(row.getAsBoolean(flags[i]));
		}
	}

	@Test
	public void aLiveStreamAMissingAssetOrNoExternalStorageIsAnError() {
		Playlist playlist = playlist("Audio193553");
		// The last playlist item is taken to be the stream, and the assertTrue below fails early
		// if the playlist stops ending with one.
		AudioItem stream = playlist.getItem(playlist.size() - 1);
		assertTrue(stream.type.isLiveStream());
		assertEquals("ERROR", start(stream, playlist.folder, RingtoneManager.TYPE_RINGTONE));

		// This item is typed ASSET but names a path that the asset folder does not hold.
		AudioItem missing = new AudioItem("Audio193553/missing.ogg", AudioItem.TrackType.ASSET, "", "");
		assertEquals("ERROR", start(missing, playlist.folder, RingtoneManager.TYPE_ALARM));

		// Storage is removed only for this last start, and setUp mounts it again before each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("ERROR", start(playlist.getItem(0), playlist.folder, RingtoneManager.TYPE_NOTIFICATION));
		// None of the three failed starts may leave a MediaStore row behind.
		assertTrue(mediaStore.rows.isEmpty());
	}

	/** Delivers the intent as startService does, waits for the worker thread, and returns the one broadcast's name. */
	private String start(AudioItem item, String folder, int type) {
		// Earlier broadcasts are cleared so that the size check below counts only this start's
		// broadcast.
		shadowOf(app).clearBroadcastIntents();
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", item);
		intent.putExtra(P + "AUDIO_FOLDER", folder);
		intent.putExtra(P + "RINGTONE_TYPE", type);
		service.withIntent(intent).startCommand(0, ++startId);
		// The worker looper is read by reflection from the mServiceLooper field. Idling it runs
		// the queued intent on the test thread, so the broadcast exists before it is read.
		Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
		shadowOf(worker).idle();

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).hasCategory(Intent.CATEGORY_DEFAULT));
		assertEquals(app.getPackageName(), sent.get(0).getPackage());
		return sent.get(0).getAction().substring(P.length());
	}

	private Playlist playlist(String screen) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// The playlist is built from four parallel string arrays named after the screen.
		return expander.fromResources(app, array(screen, "files"), array(screen, "titles"), array(screen, "descriptions"), array(screen, "types")).build();
	}

	private int array(String screen, String name) {
		// The array name is formed as screen_track_name, for example Audio193547_track_files.
		// getIdentifier returns 0 when no such array exists.
		return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
	}
}
