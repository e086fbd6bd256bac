/*
 * Tests the status-page task, the two tag-reading tasks and StreamMetadata.parse. Each test runs
 * against a local HttpServer on a free port and Robolectric's MediaMetadataRetriever shadow. Each
 * task is run through finish, which blocks until its background work ends and then idles the main
 * looper, so the listener has appended to results before the assertions run. Because results
 * records deliveries in order, the tests can compare it by position. The server returns the shared
 * page field, which each test sets before it starts a task.
 */
package com.mivovik.audiomp3babysharkoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private HttpServer server;
	private String base;
	/**
	 * The server's handler thread reads this field while the test thread writes it, so volatile
	 * makes each new value visible to the handler.
	 */
	private volatile String page;
	private final List<Object> results = new ArrayList<>();

	/** Serves /7.html as status-page servers do: only to a browser's User-Agent. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The tasks are given other paths such as /stream, yet they get the page, so
		// HtmlTrackInfoTask must request /7.html with a User-Agent starting with Mozilla. Every
		// other request gets a 404 with the body not found.
		server.createContext("/", exchange -> {
			String served = exchange.getRequestURI().getPath().equals("/7.html")
					&& exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla")
					? page : null;
			byte[] body = (served != null ? served : "not found").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(served != null ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Waits for the background work, then runs the main-thread delivery. */
	private void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// get() waits for doInBackground, but onPostExecute is only posted to the main looper, and
		// the idle call then runs it.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private HtmlTrackInfoTask.DownloadListener recorder() {
		return new HtmlTrackInfoTask.DownloadListener() {
			@Override
			public void onMetadata(StreamMetadata metadata) {
				results.add(metadata);
			}

			@Override
			public void onError(String url, int code) {
				// Errors are recorded as the text url code, so the test compares them as strings,
				// for example base/stream -2.
				results.add(url + " " + code);
			}
		};
	}

	@Test
	public void statusPageGivesListenersStatusBitrateAndTitle() throws Exception {
		// The fields are read in order as current listeners, status, peak, max, unique and
		// bitrate. Everything after the sixth comma is the title, its own commas included.
		page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,9,100,2,128,Sea Song, Live, 2019</body></html>";
		finish(new HtmlTrackInfoTask(recorder()).execute(base + "/;stream.mp3"));

		StreamMetadata metadata = (StreamMetadata) results.get(0);
		assertEquals(1, results.size());
		assertEquals(3, metadata.currentListeners);
		assertEquals(1, metadata.status);
		assertEquals(9, metadata.peakListeners);
		assertEquals(100, metadata.maxListeners);
		assertEquals(2, metadata.uniqueListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Sea Song, Live, 2019", metadata.getSongTitle());
	}

	@Test
	public void statusPageFailuresReachOnErrorWithTheirCode() throws Exception {
		// This page has no comma fields, so the first run is reported with -3.
		page = "<html><body>Server is down</body></html>";
		String stream = base + "/stream";
		finish(new HtmlTrackInfoTask(recorder()).execute(stream));
		// With no context left, the server answers every path with 404, and the assertion expects
		// -2 for that case.
		server.removeContext("/");
		finish(new HtmlTrackInfoTask(recorder()).execute(stream));
		// Once the server is stopped, the connection fails and the assertion expects -1.
		// stopServer then stops it a second time after the test.
		server.stop(0);
		finish(new HtmlTrackInfoTask(recorder()).execute(stream));
		assertEquals(List.of(stream + " -3", stream + " -2", stream + " -1"), results);

		// A listener with only onMetadata hears a failure as no metadata.
		finish(new HtmlTrackInfoTask(results::add).execute(stream));
		assertEquals(4, results.size());
		assertNull(results.get(3));
	}

	@Test
	public void cancelStopsDelivery() throws Exception {
		page = "1,1,1,1,1,64,Song";
		HtmlTrackInfoTask task = new HtmlTrackInfoTask(recorder());
		task.execute(base + "/stream");
		// The background work has finished before cancel is called, but the result is not yet
		// delivered. AsyncTask then calls onCancelled instead of onPostExecute, so results stays
		// empty.
		task.get();
		task.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(results.isEmpty());
	}

	@Test
	public void assetTagsReachTheListenerAndUntaggedAssetsGiveEmptyInfo() throws Exception {
		AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("Audio193547/track1.ogg");
		// The shadow looks metadata up by data source, so the key is built from the same
		// descriptor, offset and length that the task receives.
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		finish(new AssetDescriptionTask(info -> results.add(info)).execute(tagged));
		// No metadata is registered for track2.ogg, so the second TrackInfo has every field null.
		finish(new AssetDescriptionTask(info -> results.add(info))
				.execute(RuntimeEnvironment.getApplication().getAssets().openFd("Audio193547/track2.ogg")));

		TrackInfo info = (TrackInfo) results.get(0);
		assertEquals("Tone", info.title);
		assertEquals("Sine", info.artist);
		assertEquals("Tests", info.album);
		assertEquals("2024", info.year);
		info = (TrackInfo) results.get(1);
		assertNull(info.title);
		assertNull(info.artist);
		assertNull(info.album);
		assertNull(info.year);
	}

	@Test
	public void remoteAndLocalFileTagsReachTheListener() throws Exception {
		String url = base + "/tone.ogg";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote tone");
		// Remote URLs and local paths are keyed separately by the string passed to execute, and a
		// tag left unregistered comes back null.
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/tone.ogg", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Local");
		finish(new StreamInfoTask(info -> results.add(info)).execute(url));
		finish(new StreamInfoTask(info -> results.add(info)).execute("/sdcard/tone.ogg"));
		assertEquals("Remote tone", ((TrackInfo) results.get(0)).title);
		assertNull(((TrackInfo) results.get(0)).artist);
		assertEquals("Local", ((TrackInfo) results.get(1)).artist);
	}

	@Test
	public void statusPageParsingRules() {
		// Spaces around the fields and the newlines are ignored, and an empty text after the sixth
		// comma gives an empty title.
		StreamMetadata metadata = StreamMetadata.parse("<html>\n<body> 0 , 0,0,50,0,32,</body></html>\n");
		assertEquals(0, metadata.status);
		assertEquals(32, metadata.bitrate);
		assertEquals("", metadata.getSongTitle());
		// A page with only six fields, or with a field that is not a number, parses to null.
		assertNull(StreamMetadata.parse("<body>1,1,1,1,1,128</body>"));
		assertNull(StreamMetadata.parse("<body>1,1,one,1,1,128,Song</body>"));
		assertEquals("", StreamMetadata.empty().getSongTitle());
	}
}
