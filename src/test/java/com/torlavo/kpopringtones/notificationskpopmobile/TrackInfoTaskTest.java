/*
 * Tests StreamMetadataTask, AssetInfoTask and FileInfoTask by running each one synchronously and
 * capturing what reaches its listener. run swaps the AsyncTask executor for an inline one and then
 * idles the main looper, so the listener has been called before run returns. The stream tests
 * serve a status page from a local HttpServer on a free port. The asset and file tests register
 * metadata or exceptions with ShadowMediaMetadataRetriever, keyed by the same data source the task
 * opens. Each test checks either the parsed TrackInfo2 fields or that an exception reached
 * onTrackInfoError.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/** What a task handed to its listener. */
	static class Result implements TrackInfoTask.Listener {
		/**
		 * Both fields stay null until a callback fires, so a test can tell success from failure by
		 * which one is set.
		 */
		TrackInfo2 info;
		Exception error;

		@Override
		public void onTrackInfo(TrackInfo2 info) {
			this.info = info;
		}

		@Override
		public void onTrackInfoError(String item, Exception e) {
			// The item argument is dropped; only the exception is kept.
			error = e;
		}
	}

	/** Runs the task to its end and returns what its listener got. */
	@SafeVarargs
	static <P> Result run(java.util.function.Function<TrackInfoTask.Listener, TrackInfoTask<P>> task, P... source) {
		// With Runnable::run as executor, the background work runs inline when execute is called.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Result result = new Result();
		// task.apply builds the task with this Result as its listener; StreamMetadataTask::new
		// fits because it takes the listener.
		task.apply(result).execute(source);
		// Idling runs the result delivery the task posted back to the main thread.
		ShadowLooper.idleMainLooper();
		return result;
	}

	/** Serves the status line at /7.html and a 404 at any other path; the stream is at /;stream.mp3. */
	static HttpServer statusServer(String page) throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 selects the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			// Every path gets the same body, but only /7.html gets status 200; all other paths get
			// 404.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/7.html") ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	@Test
	public void streamStatusPageIsReadFromTheServersRoot() throws Exception {
		// The fields are read in order as current listeners 12, status 1, peak 40, max 100, unique
		// 30 and bitrate 128. The rest, comma included, is the title "Artist - Song, live", so
		// only the first six commas split.
		HttpServer server = statusServer("<html><body>12,1,40,100,30,128,Artist - Song, live</body></html>");
		try {
			// The stream path is /;stream.mp3, not /7.html, so the 200 response proves the task
			// asks for /7.html at the server's root.
			String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
			TrackInfo2 info = run(StreamMetadataTask::new, stream).info;
			assertEquals(12, info.currentListeners);
			assertEquals(1, info.status);
			assertEquals(40, info.peakListeners);
			assertEquals(100, info.maxListeners);
			assertEquals(30, info.uniqueListeners);
			assertEquals(128, info.bitrate);
			assertEquals("Artist - Song, live", info.getSongTitle());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void streamLookupThatFindsNoStatusLineEndsInTheError() throws Exception {
		HttpServer server = statusServer("<html><body>Not found</body></html>");
		try {
			String port = ":" + server.getAddress().getPort();
			// A page that is no status line, then a server that has no status page at all.
			Result badPage = run(StreamMetadataTask::new, "http://127.0.0.1" + port + "/stream");
			assertNull(badPage.info);
			assertNotNull(badPage.error);
			// With its only context removed, the server answers every path with 404.
			server.removeContext("/");
			assertNotNull(run(StreamMetadataTask::new, "http://127.0.0.1" + port + "/stream").error);
		} finally {
			server.stop(0);
		}
		// Port 1 is expected to have no listener on localhost, so the connection itself fails.
		assertNotNull(run(StreamMetadataTask::new, "http://127.0.0.1:1/stream").error);
	}

	@Test
	public void assetTagsGiveSongTitleAndBitrate() throws Exception {
		File file = File.createTempFile("tone", ".mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[64]);
		}
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		// The descriptor covers 32 bytes starting at offset 8 of the 64-byte file. The DataSource
		// uses the same descriptor, offset and length, so the shadow finds this metadata when the
		// task opens the asset.
		AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 8, 32);
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 8, 32);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
		// The bitrate is in bits per second; 128000 must come out as 128, so the task divides by
		// 1000.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
		TrackInfo2 info = run(AssetInfoTask::new, afd).info;
		// Artist and title are joined with " - ".
		assertEquals("Artist - Title", info.getSongTitle());
		assertEquals(128, info.bitrate);
	}

	@Test
	public void fileTagsOrTheirAbsenceOrAnUnreadableFile() throws Exception {
		String tagged = "http://127.0.0.1/tagged.mp3";
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tagged, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
		// A title alone is used as-is, with no artist prefix.
		assertEquals("Title", run(FileInfoTask::new, tagged).info.getSongTitle());

		String untagged = "http://127.0.0.1/untagged.mp3";
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(untagged, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
		// Metadata with neither artist nor title, only a genre, must give an info equal to
		// TrackInfo2.empty().
		assertEquals(TrackInfo2.empty(), run(FileInfoTask::new, untagged).info);

		String broken = "http://127.0.0.1/broken.mp3";
		// The shadow throws this exception when the task sets this source, and the task must pass
		// it to onTrackInfoError.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));
		assertNotNull(run(FileInfoTask::new, broken).error);
	}
}
