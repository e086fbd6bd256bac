package com.mivovik.audiomp3babysharkoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status page scheme://host:port/7.html of a live stream URL and parses it into
 * StreamMetadata.
 */
public class HtmlTrackInfoTask extends TaskBase<String, StreamMetadata> {
	/** Hears the result on the main thread, once per task. */
	public interface DownloadListener {
		void onMetadata(StreamMetadata metadata);

		/**
		 * The page could not be had: code -1 is an I/O error, -2 an HTTP status other than 200,
		 * -3 a page that is not the seven fields. By default this reports no metadata.
		 */
		default void onError(String url, int code) {
			onMetadata(null);
		}
	}

	/** Status-page servers hand 7.html only to browsers. */
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

	private final DownloadListener listener;
	private String url;
	private int errorCode;

	public HtmlTrackInfoTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorCode = -2;
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
			}
			StreamMetadata metadata = StreamMetadata.parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
			if (metadata == null) {
				errorCode = -3;
			}
			return metadata;
		} catch (IOException e) {
			errorCode = -1;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		if (metadata != null) {
			listener.onMetadata(metadata);
		} else {
			listener.onError(url, errorCode);
		}
	}
}
