/*
 * Tests the Audio193553 screen through helpers inherited from ScreenTest, such as row, text,
 * title, contextMenu, infoText and host. Rows 3 and 4 are the remote file and the live stream.
 * Before each test a loopback HttpServer on port 8000 starts serving only the stream's status
 * page, and after each test it is stopped. The tests cover playing, sharing, track info and the
 * ringtone refusal for those two rows.
 */
package com.mivovik.audiomp3babysharkoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Audio193553: besides its asset tracks, a remote file and a live stream on this machine, with a
 * loopback server on port 8000 serving the stream's status page.
 */
public class Audio193553Test extends ScreenTest<Audio193553> {
	/**
	 * These are the URLs rows 3 and 4 must carry; the playing item and the shared text are
	 * compared against them.
	 */
	private static final String REMOTE = "http://localhost:8000/Audio193553/remote.ogg";
	private static final String STREAM = "http://localhost:8000/stream";
	private HttpServer server;

	public Audio193553Test() {
		super(Audio193553.class, 5);
	}

	@Before
	public void startServer() throws Exception {
		// Bound to loopback on the fixed port 8000, which the status page URL uses; backlog 0
		// takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
		// The seven-field page is sent only when the User-Agent starts with Mozilla, and an empty
		// 403 otherwise. So the status test passes only if the app sends such a header.
		server.createContext("/7.html", exchange -> {
			boolean browser = exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla");
			// Parsed as 5 listeners, status 1 (online), peak 9, max 100, 4 unique, 128 kbps and
			// title Sea Song, the values liveStreamTrackInfoShowsItsStatusPage checks.
			byte[] body = (browser ? "<html><body>5,1,9,100,4,128,Sea Song</body></html>" : "").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(browser ? 200 : 403, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// A delay of 0 frees port 8000 at once for the next test's server.
		server.stop(0);
	}

	@Test
	public void theRemoteFileAndTheLiveStreamPlay() {
		assertEquals("A tone served over HTTP", text(row(3), android.R.id.text2));
		row(3).performClick();
		// host.run is called after each click, before the player's state is read.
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
	public void sharesOfALinkAddTheUrl() {
		row(4).performClick();
		host.run();
		shadowOf(activity).clickMenuItem(R.id.share);
		// Sharing puts the URL after the title, e.g. "Listening to Live stream " plus STREAM.
		assertEquals("Listening to Live stream " + STREAM, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		contextMenu(3, R.string.audio_context_menu_share);
		assertEquals("Listening to Remote track " + REMOTE, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void remoteTrackInfoShowsItsTags() {
		// The shadow retriever serves these tags for REMOTE, which StreamInfoTask sets as an http
		// data source.
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote tone");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine");
		contextMenu(3, R.string.audio_context_menu_track_info);
		assertEquals("Remote tone", infoText(R.id.title_text));
		assertEquals("Sine", infoText(R.id.artist_text));
	}

	@Test
	public void liveStreamTrackInfoShowsItsStatusPage() {
		contextMenu(4, R.string.audio_context_menu_track_info);
		// The title view joins the stream's title and the page's song title with a blank line.
		assertEquals("Live stream\n\nSea Song", infoText(R.id.title_text));
		String status = infoText(R.id.shoutcast_text);
		assertTrue(status, status.startsWith("Server is online\nListeners: 5 (4 unique)\nPeak listeners: 9"));
		assertTrue(status, status.endsWith("Bitrate: 128 kbps"));
	}

	@Test
	public void aLiveStreamIsNoRingtone() {
		// Both the write-settings and the storage permission are granted, so the toast can come
		// only from the live-stream refusal.
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextMenu(4, R.string.audio_context_menu_ringtone);
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
	}
}
