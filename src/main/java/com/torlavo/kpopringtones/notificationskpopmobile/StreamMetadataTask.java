package com.torlavo.kpopringtones.notificationskpopmobile;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status line of a live stream's SHOUTcast server: the page /7.html at the root of the
 * stream's host and port, e.g. {@code <html><body>12,1,40,100,30,128,Artist - Song</body></html>}
 * (current listeners, stream status, peak listeners, maximum listeners, unique listeners, bitrate,
 * song title). A page that can't be fetched or read ends in the listener's error.
 */
class StreamMetadataTask extends TrackInfoTask<String> {

	/** A stream lookup's outcome as the screens' $16 helpers take it. */
	interface TrackCallback {
		void onTrackInfo(TrackInfo2 info);

		/** @param type the error's kind; the helpers keep the message only for -1 and -3 */
		void onError(String message, int type);
	}

	private static final String STATUS_PAGE = "/7.html";
	private static final int TIMEOUT_MILLIS = 15000;
	/** The status line is short; a server that answers with the stream itself is not read on. */
	private static final int MAX_PAGE_CHARS = 4096;

	StreamMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	TrackInfo2 getTrackInfo(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), STATUS_PAGE);
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// SHOUTcast serves the status page only to clients that look like a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(page + ": HTTP " + connection.getResponseCode());
			StringBuilder html = new StringBuilder();
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try {
				char[] buffer = new char[MAX_PAGE_CHARS];
				int count;
				while (html.length() < MAX_PAGE_CHARS
						&& (count = reader.read(buffer, 0, MAX_PAGE_CHARS - html.length())) > 0)
					html.append(buffer, 0, count);
			} finally {
				reader.close();
			}
			return parse(html.toString());
		} finally {
			connection.disconnect();
		}
	}

	/** The status line without its tags, split into its seven fields; the song title may hold commas. */
	private static TrackInfo2 parse(String html) throws IOException {
		String line = html.replaceAll("<[^>]*>", "").trim();
		String[] fields = line.split(",", 7);
		if (fields.length < 7)
			throw new IOException("Not a status line: " + line);
		try {
			return new TrackInfo2(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		} catch (NumberFormatException e) {
			throw new IOException("Not a status line: " + line, e);
		}
	}
}
