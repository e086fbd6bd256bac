/*
 * Drives AudioCacheService the way an activity does, against an HttpServer on a free local port.
 * start sends an action intent with FROM_URI. run then idles the main looper and hands each
 * service the cache service started to one controller per class (deliver), idling that
 * IntentService's worker looper in turn. sent lists the cache broadcasts in order. The server
 * answers every path with TONE, labels /page.ogg text/html, and holds back the second half of
 * /slow.ogg until release counts down.
 */
package com.mivovik.audiomp3babysharkoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.mivovik.audiomp3babysharkoffline.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AudioCacheService's jobs, started as an activity starts them; what it starts runs in the real services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * P prefixes every action and extra name used here.
	 */
	private static final String P = "com.mivovik.audiomp3babysharkoffline.";
	private static final String BROADCAST = P + "AudioCache.broadcast.";
	/**
	 * The file SAVE_CACHE and LOAD_CACHE use when the intent names none.
	 */
	private static final String DEFAULT_FILE = "com.mivovik.audiomp3babysharkoffline_cache.dat";
	private static final byte[] TONE = "OggS a short tone".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controllers keyed by class name, so later intents reach the same instance, as startService
	 * does.
	 */
	private final Map<String, ServiceController<? extends IntentService>> services = new HashMap<>();
	/**
	 * tearDown counts this down, so a handler still waiting on /slow.ogg ends.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Written on the server's thread and read by the test; it holds the last request's Accept
	 * header.
	 */
	private volatile String accept;
	private HttpServer server;
	private ServiceController<AudioCacheService> cache;
	private int startId;

	@Before
	public void setUp() throws Exception {
		// External storage is marked writable before the service is created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 takes a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			accept = exchange.getRequestHeaders().getFirst("Accept");
			boolean slow = exchange.getRequestURI().getPath().equals("/slow.ogg");
			exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().equals("/page.ogg") ? "text/html; charset=utf-8" : "audio/ogg");
			// For /slow.ogg the declared length is twice TONE. The client keeps reading after the
			// first half while the handler waits on release for up to 10 seconds.
			exchange.sendResponseHeaders(200, slow ? 2 * TONE.length : TONE.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(TONE);
				if (slow) {
					out.flush();
					release.await(10, TimeUnit.SECONDS);
					out.write(TONE);
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		// The cache service is only created here; each test starts it through startCommand.
		cache = Robolectric.buildService(AudioCacheService.class).create();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	@Test
	public void aDownloadLandsInTheCacheFolderAndASecondIsAlreadyInCache() throws Exception {
		String url = url("/tone.ogg");
		start("DOWNLOAD", url);

		// Each status change is broadcast before its own action: QUEUED, DOWNLOADING then
		// DOWNLOADED.
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), sent());
		assertEquals("audio/*", accept);
		File file = new File(cache.get().getPath(url));
		assertEquals(new File(cache.get().getCacheDirPath()), file.getParentFile());
		assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
		assertEquals(Status.DOWNLOADED, cache.get().getStatus(url));
		assertTrue(cache.get().isCached(url));

		shadowOf(app).clearBroadcastIntents();
		start("DOWNLOAD", url);
		// A second DOWNLOAD of a cached URI reports READY and ALREADY_IN_CACHE.
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), sent());
	}

	@Test
	public void aTextHtmlAnswerIsRefused() {
		String url = url("/page.ogg");
		start("DOWNLOAD", url);

		// A text/html answer is refused even though the path ends in .ogg. Neither the final file
		// nor the .part file is left.
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE ERROR", "ERROR"), sent());
		assertFalse(new File(cache.get().getPath(url)).exists());
		assertFalse(new File(cache.get().getTempPath(url)).exists());
	}

	@Test
	public void cancelDownloadStopsTheRunningDownload() throws Exception {
		String url = url("/slow.ogg");
		// start is not used here, because run would idle the downloader's worker, which blocks in
		// the slow response. The downloader is delivered by hand, and the main looper is polled
		// until the status is DOWNLOADING or 10 seconds pass.
		cache.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)).startCommand(0, ++startId);
		ServiceController<? extends IntentService> downloader = deliver(shadowOf(app).getNextStartedService());
		for (long end = System.currentTimeMillis() + 10000; cache.get().getStatus(url) != Status.DOWNLOADING && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// The cancel reaches the same downloader instance before the second half is released, so
		// the running download meets the cancel before it could finish.
		cache.get().cancelDownload(url);
		deliver(shadowOf(app).getNextStartedService());
		release.countDown();
		// Idling the worker lets the download end, and run then delivers whatever follows.
		shadowOf(worker(downloader)).idle();
		run();

		// Nothing follows CANCELLED, and both files are gone.
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE CANCELLED"), sent());
		assertFalse(new File(cache.get().getPath(url)).exists());
		assertFalse(new File(cache.get().getTempPath(url)).exists());
	}

	@Test
	public void deleteRemovesTheFileEvenWhenTheServiceIsDestroyedFirst() {
		// AsyncTasks run inline, so the delete completes inside start.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		String url = url("/tone.ogg");
		start("DOWNLOAD", url);
		File file = new File(cache.get().getPath(url));
		assertTrue(file.exists());
		shadowOf(app).clearBroadcastIntents();

		start("DELETE", url);

		assertFalse(file.exists());
		assertFalse(cache.get().isCached(url));
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), sent());

		List<Runnable> deletes = new ArrayList<>();
		// Now deletes are only queued, so this task runs after cache.destroy, and the file must
		// still be removed.
		ShadowPausedAsyncTask.overrideExecutor(deletes::add);
		start("DOWNLOAD", url);
		start("DELETE", url);
		cache.destroy();
		deletes.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
	}

	@Test
	public void aSavedMapLoadsBackWithTheSameItems() {
		// The saved state has a QUEUED and b available at position 42. After the save, b moves and
		// c is added, and LOAD_CACHE must bring back the saved state.
		cache.get().setStatus("a", Status.QUEUED);
		cache.get().setAvailable("b", true);
		cache.get().setPosition("b", 42);
		shadowOf(app).clearBroadcastIntents();
		start("SAVE_CACHE", null);
		cache.get().setPosition("b", 7);
		cache.get().setStatus("c", Status.QUEUED);

		start("LOAD_CACHE", null);

		// The STATUS_CHANGE QUEUED is c's, set after the save; loading itself sends only LOADED.
		assertEquals(Arrays.asList("SAVED " + DEFAULT_FILE, "STATUS_CHANGE QUEUED", "LOADED " + DEFAULT_FILE), sent());
		assertEquals(Status.QUEUED, cache.get().getStatus("a"));
		assertTrue(cache.get().isCached("b"));
		assertEquals(42, cache.get().getItem("b").position);
		assertFalse(cache.get().contains("c"));
		// The loaded map still reports to the listener: a's change is the fourth broadcast.
		cache.get().setStatus("a", Status.ERROR);
		assertEquals("STATUS_CHANGE ERROR", sent().get(3));
	}

	@Test
	public void requestPlaySavesTheLoadedFileThenLoadsTheNext() {
		// The first requestPlay loads a.dat. The next saves a.dat, with x at position 5, and then
		// loads b.dat, which has no x. Loading a.dat again brings x back.
		cache.get().requestPlay("a.dat");
		run();
		cache.get().setPosition("x", 5);
		shadowOf(app).clearBroadcastIntents();

		cache.get().requestPlay("b.dat");
		run();

		assertEquals(Arrays.asList("SAVED a.dat", "LOADED b.dat"), sent());
		assertFalse(cache.get().contains("x"));
		cache.get().requestPlay("a.dat");
		run();
		assertEquals(5, cache.get().getItem("x").position);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Starts AudioCacheService with the intent an activity sends, then runs what it starts. */
	private void start(String action, String uri) {
		cache.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri)).startCommand(0, ++startId);
		run();
	}

	/** Runs each started service on its worker looper and delivers the broadcasts, until nothing more is started. */
	private void run() {
		// The main looper runs first so the cache service starts its services. Each delivered
		// worker is idled, then the main looper again, so services started in turn are picked up
		// too.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			shadowOf(worker(deliver(intent))).idle();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Hands the intent to its service as startService does, one instance per service class. */
	private ServiceController<? extends IntentService> deliver(Intent intent) {
		// Each listed class gets one controller, made when its first intent arrives.
		String name = intent.getComponent().getClassName();
		if (!services.containsKey(name)) {
			for (Class<? extends IntentService> started : Arrays.asList(FileDownloader.class, AudioCacheSaver.class, AudioCacheLoader.class)) {
				if (started.getName().equals(name)) {
					services.put(name, Robolectric.buildService(started).create());
				}
			}
		}
		ServiceController<? extends IntentService> service = services.get(name);
		// startId is one counter shared with the cache service's commands.
		service.withIntent(intent).startCommand(0, ++startId);
		return service;
	}

	private static Looper worker(ServiceController<? extends IntentService> service) {
		// IntentService keeps its worker looper in the private field mServiceLooper, read here by
		// reflection so the test can idle it.
		return ReflectionHelpers.getField(service.get(), "mServiceLooper");
	}

	/** The cache service's broadcasts in order, each with its STATUS or FILENAME. */
	private List<String> sent() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().startsWith(BROADCAST)) {
				// STATUS is taken over FILENAME, and an action with neither is listed bare.
				String detail = intent.hasExtra(P + "extra.STATUS") ? intent.getStringExtra(P + "extra.STATUS") : intent.getStringExtra(P + "extra.FILENAME");
				actions.add(intent.getAction().substring(BROADCAST.length()) + (detail != null ? " " + detail : ""));
			}
		}
		return actions;
	}
}
