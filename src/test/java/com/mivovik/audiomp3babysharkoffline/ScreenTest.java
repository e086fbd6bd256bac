/*
 * Defines tests shared by every playlist screen subclass, each against a freshly launched
 * activity: rows, playing and controlling tracks, shuffle and repeat preferences, sharing, the
 * track info dialog across rotation, setting sounds through permission prompts, and error toasts.
 * setUp creates the Host before start, so services and device settings are ready when the activity
 * launches. After a user action the helpers call host.run so looper work and started services
 * finish before anything is asserted. Subclasses pass the activity class and their row count.
 */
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs every playlist screen does, each test run through the screen's own code: the screen is
 * opened from its launcher entry, with Host doing the device's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest<T extends AndromoActivity> {
	/**
	 * Package-private so subclass tests drive the same controller, activity and host.
	 */
	final Class<T> screen;
	private final int rows;
	Host host;
	ActivityController<T> controller;
	T activity;

	ScreenTest(Class<T> screen, int rows) {
		this.screen = screen;
		this.rows = rows;
	}

	@Before
	public void setUp() {
		host = new Host();
		start();
	}

	@Test
	public void theListShowsItsTracks() {
		assertEquals(rows, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Track 1", text(row(0), android.R.id.text1));
		assertEquals("A short tone", text(row(0), android.R.id.text2));
		assertEquals("Track 3", text(row(2), android.R.id.text1));
	}

	@Test
	public void tappingARowPlaysIt() {
		row(1).performClick();
		host.run();

		assertEquals(AudioService.State.Playing, host.audioService().getState());
		assertEquals("Track 2", title());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		// The host gives every track 1000 ms, so the seek bar's maximum is 1000 and the total time
		// reads 0:01.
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
		// The listener is called with fromUser true, as a drag would, and 700 of 1000 ms must
		// reach both the service position and the bar.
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
		// Each indicator tap changes a mode and writes it to the activity's preferences, shuffle
		// under PLAYLIST_MODE; the menu items then set modes directly.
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
		// The menu share uses the playing track, Track 2, while the context menu share uses the
		// long-pressed row, Track 1.
		assertEquals("Listening to Track 2", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		contextMenu(0, R.string.audio_context_menu_share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsProgressThenTheInfoDialogWhichSurvivesARotation() {
		contextMenu(0, R.string.audio_context_menu_track_info);
		// Index 1 of the shown dialogs is the progress dialog, after the context menu list at
		// index 0; the info dialog shown after it is the latest.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(1);
		assertEquals(activity.getString(R.string.getting_track_info), shadowOf(progress).getMessage());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Track 1", infoText(R.id.title_text));
		assertEquals("A short tone", infoText(R.id.description_text));

		row(1).performClick();
		host.run();
		// A track is played before rotating so the check covers both the info dialog and the
		// player title surviving recreation.
		activity = host.rotate(controller);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Track 1", infoText(R.id.title_text));
		assertEquals("Track 2", title());
	}

	@Test
	public void aRotationWhileTrackInfoIsFetchedShowsItAfterwards() {
		// pickFromContextMenu leaves the fetch's posted work unrun, so the rotation happens while
		// the progress dialog shows; host.rotate then runs it and the info dialog appears on the
		// new activity.
		pickFromContextMenu(0, R.string.audio_context_menu_track_info);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		activity = host.rotate(controller);
		assertEquals("Track 1", infoText(R.id.title_text));
	}

	@Test
	public void theSoundsAreSetThroughThePermissionDialogs() {
		int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		// Write-settings access starts refused, so the first pick must go through the system
		// settings screen.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		for (int i = 0; i < items.length; i++) {
			// Storage permission is taken back before the second pick with a rationale due, so its
			// explanation dialog comes first; it is granted again there, and the third pick needs
			// no prompt.
			if (i == 1) {
				shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
			}
			contextMenu(i, items[i]);
			if (i == 0) {
				answer(R.string.write_settings_permission_request);
				Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
				assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
				// The mode is allowed before the result returns, as when the user turns access on
				// in settings.
				allowWriteSettings(AppOpsManager.MODE_ALLOWED);
				shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
			}
			if (i == 1) {
				answer(R.string.file_save_permission_request);
			}
			if (i < 2) {
				host.allowRequestedPermissions(activity);
			}
			// Each sound type must end with a default uri, made from a row the host's media store
			// recorded.
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
		}
	}

	@Test
	public void impossibleCasesShowTheirToasts() {
		// Storage is removed while write permission is granted, so the alarm pick fails only for
		// lack of storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

		// Nothing has been played, so there is no current track to go to.
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	/** Opens the screen from its launcher entry and lets the host settle it. */
	void start() {
		// ACTION_MAIN matches the launcher entry; setup runs create, start, post-create, resume
		// and visible, then host.run settles the first services and posts.
		controller = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN)).setup();
		activity = controller.get();
		host.run();
	}

	/** The user's choice on the system's write-settings screen. */
	void allowWriteSettings(int mode) {
		// The app reads write-settings access through AppOpsManager for its uid and package, so
		// the mode set here is what it sees as the user's choice.
		shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		host.run();
	}

	String title() {
		return text(activity.getWindow().getDecorView(), R.id.track_title);
	}

	String infoText(int id) {
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
	}

	private String preference(String key) {
		// The activity keeps its shuffle and repeat modes in a preferences file of its own, apart
		// from the managers' files.
		return activity.getSharedPreferences("com.mivovik.audiomp3babysharkoffline.AudioActivity", 0).getString(key, null);
	}

	/** Long-presses the row and picks the context menu entry with that title. */
	void contextMenu(int position, int title) {
		pickFromContextMenu(position, title);
		host.run();
	}

	/** The same, with nothing that the pick posts run yet. */
	void pickFromContextMenu(int position, int title) {
		assertTrue(row(position).performLongClick());
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Entries are matched by shown text against the string resource, so a title absent from
		// the menu clicks nothing.
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItemAtPosition(i).toString().equals(activity.getString(title))) {
				shadowOf(items).performItemClick(i);
			}
		}
	}

	/** Answers OK to the dialog showing that message. */
	private void answer(int message) {
		// Permission prompts are support-library alert dialogs, unlike the platform AlertDialog of
		// the context menu.
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
	}

	/** Scrolls the row into view, as a user does before touching it. */
	View row(int position) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// RecyclerView binds only rows near the visible area; scrolling and idling the main looper
		// lays this row out, otherwise findViewHolderForAdapterPosition can return null.
		list.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
