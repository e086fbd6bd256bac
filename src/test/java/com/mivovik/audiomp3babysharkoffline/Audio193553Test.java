package com.mivovik.audiomp3babysharkoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Audio193553 opened from its launcher entry, with Host doing the device's part and a loopback
 * server on port 8000 serving the live stream's status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio193553Test {
	private static final String REMOTE = "http://localhost:8000/Audio193553/remote.ogg";
	private static final String STREAM = "http://localhost:8000/stream";
	private HttpServer server;
	private Host host;
	private ActivityController<Audio193553> controller;
	private Audio193553 activity;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
		server.createContext("/7.html", exchange -> {
			boolean browser = exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla");
			byte[] body = (browser ? "<html><body>5,1,9,100,4,128,Sea Song</body></html>" : "").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(browser ? 200 : 403, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		host = new Host();
		controller = Robolectric.buildActivity(Audio193553.class, new Intent(Intent.ACTION_MAIN)).setup();
		activity = controller.get();
		host.run();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void theListShowsItsTracks() {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(5, list.getAdapter().getItemCount());
		assertEquals("Track 2", text(row(1), android.R.id.text1));
		assertEquals("A tone served over HTTP", text(row(3), android.R.id.text2));
	}

	@Test
	public void tappingARowPlaysIt() {
		row(1).performClick();
		host.run();

		assertEquals(AudioService.State.Playing, host.audioService().getState());
		assertEquals("Track 2", title());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:01", text(activity.getWindow().getDecorView(), R.id.time_total));
		assertTrue(row(1).isActivated());
	}

	@Test
	public void theRemoteFileAndTheLiveStreamPlay() {
		row(3).performClick();
		host.run();
		assertEquals(AudioService.State.Playing, host.audioService().getState());
		assertEquals(REMOTE, host.audioService().getCurrentItem().url);
		assertEquals("Remote track", title());

		row(4).performClick();
		host.run();
		assertTrue(host.audioService().isStreaming());
		assertEquals("Live stream", title());
		assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_total));
	}

	@Test
	public void theControlsDriveThePlayer() {
		row(1).performClick();
		host.run();

		click(R.id.pause);
		assertEquals(AudioService.State.Paused, host.audioService().getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.State.Playing, host.audioService().getState());
		click(R.id.next);
		assertEquals("Track 3", title());
		click(R.id.prev);
		assertEquals("Track 2", title());

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
		host.run();
		assertEquals(700, host.audioService().getPosition());
		assertEquals(700, seekBar.getProgress());

		shadowOf(activity).clickMenuItem(R.id.stop);
		host.run();
		assertEquals(AudioService.State.Stopped, host.audioService().getState());
		assertEquals("", title());
	}

	@Test
	public void shuffleAndRepeatChangeWithToastsAndPersist() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", preference("REPEAT_MODE"));

		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("SEQUENTIAL", preference("PLAYLIST_MODE"));
		assertEquals("ALL_TRACKS", preference("REPEAT_MODE"));
	}

	@Test
	public void bothSharesSendTheirTextWithTheLink() {
		row(4).performClick();
		host.run();
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Live stream " + STREAM, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		contextMenu(3, R.string.audio_context_menu_share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Remote track " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsProgressThenTheInfoDialogWhichSurvivesARotation() {
		contextMenu(0, R.string.audio_context_menu_track_info);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
		assertEquals(activity.getString(R.string.getting_track_info), shadowOf(progress).getMessage());
		assertEquals("Track 1", infoText(R.id.title_text));
		assertEquals("A short tone", infoText(R.id.description_text));

		row(1).performClick();
		host.run();
		activity = host.rotate(controller);
		assertEquals("Track 1", infoText(R.id.title_text));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Track 2", title());
	}

	@Test
	public void remoteTrackInfoShowsItsTags() {
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote tone");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine");
		contextMenu(3, R.string.audio_context_menu_track_info);
		assertEquals("Remote tone", infoText(R.id.title_text));
		assertEquals("Sine", infoText(R.id.artist_text));
	}

	@Test
	public void liveStreamTrackInfoShowsItsStatusPage() {
		contextMenu(4, R.string.audio_context_menu_track_info);
		assertEquals("Live stream\n\nSea Song", infoText(R.id.title_text));
		String status = infoText(R.id.shoutcast_text);
		assertTrue(status, status.startsWith("Server is online\nListeners: 5 (4 unique)\nPeak listeners: 9"));
		assertTrue(status, status.endsWith("Bitrate: 128 kbps"));
	}

	@Test
	public void theSoundsAreSetThroughThePermissionDialogs() {
		int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		for (int i = 0; i < items.length; i++) {
			if (i == 1) {
				shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
			}
			contextMenu(i, items[i]);
			if (i == 0) {
				answer(R.string.write_settings_permission_request);
				Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
				assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
				allowWriteSettings(AppOpsManager.MODE_ALLOWED);
				shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
			}
			if (i == 1) {
				answer(R.string.file_save_permission_request);
			}
			if (i < 2) {
				host.allowRequestedPermissions(activity);
			}
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
		}
	}

	@Test
	public void impossibleCasesShowTheirToasts() {
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextMenu(4, R.string.audio_context_menu_ringtone);
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	/** The user's choice on the system's write-settings screen. */
	private void allowWriteSettings(int mode) {
		shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.run();
	}

	private String title() {
		return text(activity.getWindow().getDecorView(), R.id.track_title);
	}

	private String infoText(int id) {
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
	}

	private String preference(String key) {
		return activity.getSharedPreferences("com.mivovik.audiomp3babysharkoffline.AudioActivity", 0).getString(key, null);
	}

	/** Long-presses the row and picks the context menu entry with that title. */
	private void contextMenu(int position, int title) {
		assertTrue(row(position).performLongClick());
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItemAtPosition(i).toString().equals(activity.getString(title))) {
				shadowOf(items).performItemClick(i);
			}
		}
		host.run();
	}

	/** Answers OK to the dialog showing that message. */
	private void answer(int message) {
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
	}

	/** Scrolls the row into view, as a user does before touching it. */
	private View row(int position) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
