/*
 * Robolectric tests of AudioCacheService run against a local HTTP server on a free port that
 * serves three paths: a tone, the same bytes labelled as an HTML page, and a slow stream held back
 * by a latch. A test acts either as a screen that starts the service with action intents, which
 * dispatch hands to one instance per service class, or as a bound screen that calls the service
 * directly. runUntil polls a condition for up to ten seconds, delivering started intents and
 * idling the main looper between checks so that worker results and broadcasts arrive. The tests
 * then check files in the cache folder, item states and the recorded cache and saver broadcasts.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import com.sun.net.httpserver.HttpServer;
import com.torlavo.kpopringtones.notificationskpopmobile.CacheItem.CacheState;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	static final String PACKAGE = "com.torlavo.kpopringtones.notificationskpopmobile";
	/**
	 * Only the bytes matter here: the tests compare the cached file with them, whatever their
	 * content.
	 */
	static final byte[] TONE = "ID3 tone bytes".getBytes();

	final Application context = RuntimeEnvironment.getApplication();
	/** One running instance a service class, as the system keeps them. */
	final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/** Broadcasts of the cache and its saver, as "AudioCache.broadcast.DOWNLOADED autoplay". */
	final List<String> broadcasts = new ArrayList<>();
	/**
	 * Holds /slow.mp3 after its first chunk until the cancel test, or stop, counts it down.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	HttpServer server;

	@Before
	public void serve() throws IOException {
		// The cache writes to external storage, so the test marks it as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port; url() reads the port back from the server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, TONE.length);
			exchange.getResponseBody().write(TONE);
			exchange.close();
		});
		server.createContext("/page.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			// Sends the same bytes as /tone.mp3, so only the text/html content type differs, and
			// the download should end in ERROR.
			exchange.sendResponseHeaders(200, TONE.length);
			exchange.getResponseBody().write(TONE);
			exchange.close();
		});
		// Sends a first part, then the rest once the test releases it.
		server.createContext("/slow.mp3", exchange -> {
			// A length of 0 makes the server send a chunked body whose size the client can't know
			// in advance.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			try {
				out.write(new byte[8192]);
				out.flush();
				// Keeps the download in DOWNLOADING after its first 8192 bytes until the latch
				// opens; the 64 further chunks are 524288 bytes.
				release.await();
				for (int i = 0; i < 64; i++)
					out.write(new byte[8192]);
			} catch (IOException | InterruptedException e) {
				// The client hung up.
			}
			exchange.close();
		});
		server.start();

		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "DOWNLOADED", "DELETED", "ERROR", "LOADED" })
			filter.addAction(PACKAGE + ".AudioCache.broadcast." + name);
		filter.addAction(PACKAGE + ".AudioCacheSaver.broadcast.SAVED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				boolean autoplay = intent.getBooleanExtra(PACKAGE + ".extra.AUTOPLAY", false);
				// Strips the package and its dot, so "…AudioCache.broadcast.DELETED" is recorded
				// as "AudioCache.broadcast.DELETED".
				broadcasts.add(intent.getAction().substring(PACKAGE.length() + 1) + (autoplay ? " autoplay" : ""));
			}
		}, filter);
	}

	@After
	public void stop() {
		// Frees a /slow.mp3 handler still waiting on the latch, so that the server can stop at
		// once.
		release.countDown();
		server.stop(0);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Hands each intent the app started to its service, creating the service on its first one. */
	void dispatch() {
		Intent next;
		while ((next = shadowOf(context).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
				// computeIfAbsent reuses a service already built by bind() or by an earlier
				// intent, so every intent for a class reaches the same instance.
				services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).withIntent(next).startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	void runUntil(BooleanSupplier done) throws InterruptedException {
		// Each pass checks the condition first and fails once the ten-second deadline has passed.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			dispatch();
			ShadowLooper.idleMainLooper();
		}
	}

	/** Binds as a screen does, reading the service through its ServiceBinder. */
	AudioCacheService bind() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		// Storing the controller lets dispatch() deliver intents to this instance instead of
		// creating a second one.
		services.put(AudioCacheService.class, controller);
		// The controller keeps the service alive, so the binder's weak reference still resolves
		// here.
		return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
	}

	AudioCacheService cache() {
		ServiceController<? extends Service> controller = services.get(AudioCacheService.class);
		// Null until the first started intent has been dispatched, which is why the first test
		// checks cache() against null before reading a status.
		return controller == null ? null : (AudioCacheService) controller.get();
	}

	Intent screenIntent(String action, String uri) {
		Intent intent = new Intent(PACKAGE + ".AudioCache.action." + action, null, context, AudioCacheService.class);
		intent.putExtra(PACKAGE + ".extra.FROM_URI", uri);
		return intent;
	}

	@Test
	public void screenIntentsDownloadIntoCacheFolderAndDelete() throws Exception {
		// Stream to cache, as a screen not bound to the service sends it.
		String uri = url("/tone.mp3");
		context.startService(screenIntent("DOWNLOAD", uri).putExtra(PACKAGE + ".extra.AUTOPLAY", true));
		runUntil(() -> cache() != null && cache().getStatus(uri) == CacheState.DOWNLOADED);
		File file = new File(cache().getFilePath(uri));
		assertEquals(new File(cache().getCachePath()), file.getParentFile());
		assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
		assertTrue(cache().isCached(uri));
		assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED autoplay"));

		context.startService(screenIntent("DELETE", uri));
		runUntil(() -> broadcasts.contains("AudioCache.broadcast.DELETED"));
		assertFalse(file.exists());
		assertFalse(cache().isCached(uri));
		assertEquals(CacheState.READY, cache().getStatus(uri));
	}

	@Test
	public void deleteFinishingAfterTheServiceEndedIsStillReported() throws Exception {
		String uri = url("/tone.mp3");
		AudioCacheService cache = bind();
		cache.download(uri, false, false);
		runUntil(() -> cache.getStatus(uri) == CacheState.DOWNLOADED);
		File file = new File(cache.getFilePath(uri));
		// The delete task runs only once the screen has left and the service has ended.
		List<Runnable> tasks = new ArrayList<>();
		// Collects AsyncTask work in the list instead of running it, so the delete runs only when
		// the test calls it.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		cache.deleteCachedFile(uri);
		// Removing the controller from the map also means a later dispatch would create a new
		// service.
		services.remove(AudioCacheService.class).destroy();
		tasks.forEach(Runnable::run);
		runUntil(() -> broadcasts.contains("AudioCache.broadcast.DELETED"));
		assertFalse(file.exists());
	}

	@Test
	public void cancelStopsRunningDownloadAndDropsItsFile() throws Exception {
		String uri = url("/slow.mp3");
		AudioCacheService cache = bind();
		cache.download(uri, false, false);
		runUntil(() -> cache.getStatus(uri) == CacheState.DOWNLOADING);
		cache.cancelDownload(uri);
		// Hands any intent that cancelDownload started to the running service while the server is
		// still held.
		dispatch();
		// The latch opens only after the cancel has been issued, so the download is still running
		// when it is cancelled.
		release.countDown();
		runUntil(() -> cache.getStatus(uri) == CacheState.CANCELLED);
		assertFalse(new File(cache.getFilePath(uri)).exists());
		assertFalse(cache.isCached(uri));
	}

	@Test
	public void notFoundAndHtmlPageAreErrorsThatLeaveNoFile() throws Exception {
		AudioCacheService cache = bind();
		// /missing.mp3 has no handler, so the server answers it with 404.
		for (String uri : new String[] { url("/missing.mp3"), url("/page.mp3") }) {
			cache.download(uri, false, false);
			runUntil(() -> cache.getStatus(uri) == CacheState.ERROR);
			assertFalse(new File(cache.getFilePath(uri)).exists());
			assertFalse(cache.isCached(uri));
		}
		// One ERROR broadcast is expected for each of the two uris.
		assertEquals(2, broadcasts.stream().filter("AudioCache.broadcast.ERROR"::equals).count());
	}

	@Test
	public void cacheFileSavedOnDestroyLoadsInNextService() throws Exception {
		String key = url("/tone.mp3");
		// No file yet: the first request loads an empty map and makes it the one saved.
		AudioCacheService first = bind();
		// Both services use the same file name, so the second loads what the first saved.
		first.requestSave("Audio230335_cache.dat");
		runUntil(() -> broadcasts.contains("AudioCache.broadcast.LOADED"));
		first.setFilePath(key, "/cache/tone.mp3");
		first.setFlag(key, true);
		first.setItemVersionStatus(key, 3, CacheState.DOWNLOADED);
		// Destroying the service should write the cache file, which the saver reports with SAVED.
		services.remove(AudioCacheService.class).destroy();
		runUntil(() -> broadcasts.contains("AudioCacheSaver.broadcast.SAVED"));

		AudioCacheService second = bind();
		second.requestSave("Audio230335_cache.dat");
		// Loading finishes asynchronously, so the test waits until the key shows up before reading
		// it.
		runUntil(() -> second.contains(key));
		assertTrue(second.isCached(key));
		assertEquals("/cache/tone.mp3", second.getFilePath(key));
		assertEquals(CacheState.DOWNLOADED, second.getStatus(key));
		assertEquals(3, second.getItem(key).version);
	}
}
