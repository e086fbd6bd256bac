/*
 * Tests AudioService through one Robolectric controller. setUp binds it with a START intent and
 * takes the service from the ServiceBinder. It then gives the service the three-track Audio193547
 * playlist, with retryCount 0 and auto play off. The media info provider makes every source last
 * 1000 ms, so idling the main looper advances playback. Commands go in as startCommand intents:
 * play with a TRACK_INDEX, or the service's pause, stop, next and previous actions. broadcasts
 * turns what was sent since its last call into "NAME extra" strings.
 */
package com.mivovik.audiomp3babysharkoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The player service, bound and started with the intents the activities send, playing 1 s asset tracks. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.mivovik.audiomp3babysharkoffline.";

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	private int startId;

	@Before
	public void setUp() {
		// With 1000 ms for every data source, idling 1000 ms completes a track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
		bind.putExtra(P + "extra.PLAYER_TYPE", 0);
		controller = Robolectric.buildService(AudioService.class, bind).create();
		// onBind returns a ServiceBinder; the weak reference holds while the controller keeps the
		// service.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceReference.get();
		playlist = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio193547_track_files,
				R.array.Audio193547_track_titles, R.array.Audio193547_track_descriptions, R.array.Audio193547_track_types).build();
		playlist.id = "Audio193547/playlist";
		service.setPlaylist(playlist);
		// retryCount is set to 0 here and again in play before every start.
		service.retryCount = 0;
		service.setAutoPlay(false);
	}

	@Test
	public void playsPausesResumesAndStops() {
		idle(0);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("No track", service.getNowPlayingText());

		play(1);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Track 2", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());
		// The first play sends five broadcasts in this order, from TRACK_CHANGED to
		// POSITION_CHANGED 0.
		assertEquals(list("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 2",
				"STATE_CHANGED Playing", "POSITION_CHANGED 0"), broadcasts());

		// Pause after 300 ms of play; the next 300 ms of idling must leave the position at 300.
		idle(300);
		send(service.getPauseAction());
		idle(300);
		assertEquals(AudioService.State.Paused, playlist.state);
		assertEquals(300, service.getPosition());

		// Index -1 resumes the paused track, so only Paused and Playing are reported.
		play(-1);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(list("STATE_CHANGED Paused", "STATE_CHANGED Playing"), broadcasts());

		send(service.getStopAction());
		assertEquals(list("STATE_CHANGED Stopped"), broadcasts());
		// After stop the position is -1 and the text is back to "No track".
		assertEquals(-1, service.getPosition());
		assertEquals("No track", service.getNowPlayingText());
	}

	@Test
	public void nextAndPreviousMoveAndPlayWrappingAtTheEnds() {
		play(0);
		broadcasts();
		send(service.getNextAction());
		idle(0);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(list("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 2",
				"STATE_CHANGED Playing", "POSITION_CHANGED 0"), broadcasts());

		// Two previous steps from index 1 go to 0 and then wrap to 2, the last of the three
		// tracks.
		send(service.getPreviousAction());
		send(service.getPreviousAction());
		idle(0);
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(AudioService.State.Playing, service.getState());
	}

	@Test
	public void seekMovesThePositionAndBroadcastsIt() {
		play(0);
		broadcasts();
		// A seek to 600 plus 100 ms of play gives 700, and only the seek sends POSITION_CHANGED.
		service.seekTo(600);
		idle(100);
		assertEquals(list("POSITION_CHANGED 600"), broadcasts());
		assertEquals(700, service.getPosition());
	}

	@Test
	public void completionFollowsTheRepeatAndShuffleModes() {
		// ONE_TRACK replays track 1 from 0 after its end. ALL_TRACKS moves from the last track (2)
		// to 0. OFF stays on 2 and stops.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(1);
		idle(1000);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(0, service.getPosition());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(2);
		idle(1000);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals(AudioService.State.Playing, service.getState());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		play(2);
		idle(1000);
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(AudioService.State.Stopped, service.getState());

		// With shuffle, three completions visit all three tracks, and playback is then back on
		// index 0.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(0);
		HashSet<Integer> played = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			played.add(playlist.getCurrentIndex());
			idle(1000);
		}
		assertEquals(3, played.size());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void aTrackThatCannotBePlayedStopsWithAnError() {
		// The playlist's only track is an asset that does not exist. play must stop, and the last
		// two broadcasts must be Stopped and an ERROR naming the title Gone.
		playlist = new Playlist.PlaylistExpander("missing", "Missing").expand(new String[] {"Audio193547/missing.ogg"},
				new String[] {"Gone"}, new String[0], new String[] {"asset"}).build();
		service.setPlaylist(playlist);
		play(0);
		assertEquals(AudioService.State.Stopped, service.getState());
		List<String> sent = broadcasts();
		assertEquals(list("STATE_CHANGED Stopped", "ERROR Unable to play Gone"), sent.subList(sent.size() - 2, sent.size()));
	}

	private void play(int index) {
		service.retryCount = 0;
		// Intents are explicit, aimed at the service class, with PLAYER_TYPE as in setUp.
		Intent intent = new Intent(service.getPlayAction(), null, app, service.getClass());
		intent.putExtra(P + "extra.TRACK_INDEX", index);
		intent.putExtra(P + "extra.PLAYER_TYPE", 0);
		// idle(0) runs what the play posted to the main looper.
		controller.withIntent(intent).startCommand(0, ++startId);
		idle(0);
	}

	private void send(String action) {
		// Unlike play, send does not idle the main looper afterwards.
		controller.withIntent(new Intent(action, null, app, service.getClass())).startCommand(0, ++startId);
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The broadcasts sent since the last call, as "NAME extra". */
	private List<String> broadcasts() {
		List<String> names = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Every broadcast must carry CATEGORY_DEFAULT.
			assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
			String name = intent.getAction().substring((P + "broadcast.").length());
			String extra = intent.getStringExtra(P + "extra.STATE");
			if (extra == null) extra = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
			if (extra == null) extra = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
			// Extras are tried in the order STATE, NOW_PLAYING_TEXT, ERROR_MESSAGE, and a
			// SEEK_POSITION replaces whichever was found, printed as a number.
			if (intent.hasExtra(P + "extra.SEEK_POSITION")) extra = "" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
			names.add(extra == null ? name : name + " " + extra);
		}
		// Clearing makes each call return only what was sent since the previous one.
		shadowOf(app).clearBroadcastIntents();
		return names;
	}

	private static List<String> list(String... items) {
		return Arrays.asList(items);
	}
}
