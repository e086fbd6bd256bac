package com.mivovik.audiomp3babysharkoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio193552 opened from its launcher entry, with Host doing the device's part. */
@RunWith(RobolectricTestRunner.class)
public class Audio193552Test {
	private Host host;
	private ActivityController<Audio193552> controller;
	private Audio193552 activity;

	@Before
	public void setUp() {
		host = new Host();
		controller = Robolectric.buildActivity(Audio193552.class, new Intent(Intent.ACTION_MAIN)).setup();
		activity = controller.get();
		host.run();
	}

	@Test
	public void theListShowsItsTracks() {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("A short tone", text(list.getChildAt(0), android.R.id.text2));
		assertEquals("Track 2", text(list.getChildAt(1), android.R.id.text1));
		assertEquals("Track 3", text(list.getChildAt(2), android.R.id.text1));
	}

	@Test
	public void theFirstStartLoadsNothingThenExpandsTheArraysAndSaves() {
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertEquals(PlaylistStatus.SAVED, Audio193552_PlaylistManager.readStatus(activity));
		assertTrue(activity.getFileStreamPath("Audio193552_playlist.json").exists());
	}

	@Test
	public void aRestartLoadsTheSavedList() {
		controller.stop();
		restart(() -> controller.restart());
		controller.pause().stop().destroy();
		restart(() -> controller = Robolectric.buildActivity(Audio193552.class, new Intent(Intent.ACTION_MAIN)).setup());
		activity = controller.get();
		assertEquals("Track 3", text(row(2), android.R.id.text1));
	}

	@Test
	public void refreshExpandsAgainWithTheProgressShownUntilItEnds() {
		shadowOf(activity.getApplication()).clearBroadcastIntents();
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());

		host.run();
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void tappingARowPlaysIt() {
		row(1).performClick();
		host.run();

		assertEquals(AudioService.State.Playing, host.audioService().getState());
		assertEquals("Track 2", text(activity.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:01", text(activity.getWindow().getDecorView(), R.id.time_total));
		assertTrue(row(1).isActivated());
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
	public void bothSharesSendTheListeningText() {
		row(1).performClick();
		host.run();
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Track 2", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		contextMenu(0, R.string.audio_context_menu_share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsProgressThenTheInfoDialogWhichSurvivesARotation() {
		contextMenu(0, R.string.audio_context_menu_track_info);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
		assertEquals(activity.getString(R.string.getting_track_info), shadowOf(progress).getMessage());

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Track 1", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("A short tone", text(info.getWindow().getDecorView(), R.id.description_text));

		row(1).performClick();
		host.run();
		activity = host.rotate(controller);
		assertEquals("Track 1", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Track 2", title());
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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	/** Starts the screen again once the manager has settled, and checks that it loads the saved list. */
	private void restart(Runnable start) {
		host.run();
		shadowOf(activity.getApplication()).clearBroadcastIntents();
		start.run();
		host.run();
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts());
	}

	/** The last part of each broadcast the playlist manager sent, in order. */
	private List<String> managerBroadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
			if (intent.getAction().startsWith("com.mivovik.audiomp3babysharkoffline.Audio193552.PlaylistManager.broadcast.")) {
				actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}
		return actions;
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

	private View row(int position) {
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
