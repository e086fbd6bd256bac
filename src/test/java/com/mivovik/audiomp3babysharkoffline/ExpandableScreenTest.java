/*
 * Adds three tests to the shared screen tests for screens whose playlist is expanded from resource
 * arrays by a per-screen playlist manager: the first start, a restart or a start after destroy,
 * and the Refresh action. Each test reads the manager's broadcasts, in order, from the
 * application's sent intents.
 */
package com.mivovik.audiomp3babysharkoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of a screen whose track arrays hold a playlist to expand: its list comes through its
 * PlaylistManager, and it shows Refresh.
 */
public abstract class ExpandableScreenTest<T extends AndromoActivity> extends ScreenTest<T> {
	ExpandableScreenTest(Class<T> screen) {
		// Every such screen lists three tracks, so the inherited list test expects three rows.
		super(screen, 3);
	}

	@Test
	public void theFirstStartLoadsNothingThenExpandsTheArraysAndSaves() {
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertTrue(activity.getFileStreamPath(screen.getSimpleName() + "_playlist.json").isFile());
		assertEquals("Track 2", text(row(1), android.R.id.text1));
	}

	@Test
	public void aRestartLoadsTheSavedList() {
		// Broadcasts are cleared after stopping and settling, so only what the restart causes is
		// compared; both a restart and a new activity find the saved file, load it and save again.
		controller.pause().stop();
		host.run();
		shadowOf(activity.getApplication()).clearBroadcastIntents();
		controller.restart().resume();
		host.run();
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts());

		controller.pause().stop().destroy();
		host.run();
		shadowOf(activity.getApplication()).clearBroadcastIntents();
		start();
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts());
		assertEquals("Track 3", text(row(2), android.R.id.text1));
	}

	@Test
	public void refreshExpandsAgainWithTheProgressActionShownUntilItEnds() {
		shadowOf(activity.getApplication()).clearBroadcastIntents();
		// The item is held before the click so its action view can be read both while the expand
		// runs and after host.run() lets it end.
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		host.run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
	}

	/** The playlist manager's broadcasts so far, by their last name part. */
	private List<String> managerBroadcasts() {
		// An action is the package, the screen's simple name, PlaylistManager.broadcast. and a
		// name; one ending in .PLAYLIST_SAVED yields PLAYLIST_SAVED, and other actions are
		// skipped.
		String prefix = "com.mivovik.audiomp3babysharkoffline." + screen.getSimpleName() + ".PlaylistManager.broadcast.";
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
			if (intent.getAction().startsWith(prefix)) {
				actions.add(intent.getAction().substring(prefix.length()));
			}
		}
		return actions;
	}
}
