/*
 * Runs each download on the IntentService worker thread and reports how it ends through broadcasts
 * named BROADCAST plus DOWNLOADING, DOWNLOADED, CANCELLED or ERROR, each carrying the FROM_URI
 * extra. The cancelled set is the only state shared between onStartCommand on the main thread and
 * onHandleIntent on the worker, which checks it before connecting and before each buffer read. A
 * CANCEL intent is queued behind the work too, and when its turn comes it clears its uri from the
 * set.
 */
package com.mivovik.audiomp3babysharkoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI into TO_PATH + ".part" and renames it to TO_PATH once complete, one intent at
 * a time. CANCEL is caught in onStartCommand on the main thread, so it reaches the running or a
 * queued download of its uri.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.mivovik.audiomp3babysharkoffline.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.mivovik.audiomp3babysharkoffline.FileDownloader.broadcast.";
	private static final String EXTRA = "com.mivovik.audiomp3babysharkoffline.extra.";

	/** Uris to stop: added on the main thread, taken by the worker thread. */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The uri is marked here, before the intent is queued, because onHandleIntent takes
		// intents one at a time and would reach a CANCEL only after the download it targets.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Whatever it named has ended by now, so a later download of the uri runs.
			cancelled.remove(fromUri);
			return;
		}
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
		File file = new File(toPath);
		File part = new File(toPath + ".part");
		// A download cancelled while still queued ends here with CANCELLED, before any connection
		// is opened or file is written.
		if (cancelled.remove(fromUri)) {
			send(new Intent(BROADCAST + "CANCELLED").putExtra(EXTRA + "FROM_URI", fromUri));
			return;
		}
		// Without OVERWRITE, an existing target file counts as a finished download and is reported
		// as DOWNLOADED at once.
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
			sendDownloaded(fromUri, toPath, autoplay);
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + ": " + fromUri);
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any ";" parameters is compared, lowercased; for example
			// "Text/HTML; charset=UTF-8" becomes "text/html", so entries in the refused list match
			// only when written in lowercase.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Refused " + type + ": " + fromUri);
			}
			send(new Intent(BROADCAST + "DOWNLOADING").putExtra(EXTRA + "FROM_URI", fromUri).putExtra(EXTRA + "TO_PATH", toPath));
			boolean stopped;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[8192];
				int n;
				// The mark is removed before each read, so a cancel stops the copy within one
				// 8192-byte buffer and is used up, leaving a later download of the uri free to
				// run.
				while (!(stopped = cancelled.remove(fromUri)) && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			}
			if (stopped) {
				part.delete();
				send(new Intent(BROADCAST + "CANCELLED").putExtra(EXTRA + "FROM_URI", fromUri));
			} else if (part.renameTo(file)) {
				sendDownloaded(fromUri, toPath, autoplay);
			} else {
				throw new IOException("Cannot rename " + part);
			}
		} catch (IOException e) {
			// A bad status, a refused type, a failed rename or any other I/O failure drops the
			// part file and sends ERROR with the exception message.
			part.delete();
			send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "FROM_URI", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void sendDownloaded(String fromUri, String toPath, boolean autoplay) {
		send(new Intent(BROADCAST + "DOWNLOADED").putExtra(EXTRA + "FROM_URI", fromUri).putExtra(EXTRA + "TO_PATH", toPath)
				.putExtra(EXTRA + "AUTOPLAY", autoplay));
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage keeps the broadcast within this app's package.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
