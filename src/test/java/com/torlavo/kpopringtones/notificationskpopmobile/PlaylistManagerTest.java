/*
 * Drives the Audio230335 and Audio230300 playlist-manager intent services directly and reads the
 * last broadcast each run sends. The current playlist is read and set through static calls, so the
 * test sets it before SAVE and clears it before LOAD to control what each action works on. One
 * test saves a playlist, loads it back and compares tracks, order, current index and live type. It
 * then reloads with a tiny age limit to get the STALE status. The other tests cover a missing file
 * and a truncated file, which must report ERROR_LOADING and leave no load marked as running.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import java.io.OutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PACKAGE = "com.torlavo.kpopringtones.notificationskpopmobile.";
	private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";

	/** Runs one action through the manager as the screen sends it; returns its last broadcast. */
	private static Intent run(String action, String fileName, long maxAgeMillis) {
		Intent intent = new Intent(PACKAGE + "Audio230335.PlaylistManager.action." + action)
				.putExtra(EXTRA + "FILENAME", fileName)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
		// handleIntent runs the service's work on the test thread, so its broadcast is recorded
		// before the next line reads it.
		Robolectric.buildIntentService(Audio230335_PlaylistManager.class, intent).create().handleIntent();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Broadcasts pile up across calls within one test, so only the last one belongs to this
		// run; the call throws if nothing was ever sent.
		return sent.get(sent.size() - 1);
	}

	@Test
	public void savedPlaylistLoadsBackUntilItIsStale() throws Exception {
		Playlist saved = new Playlist.PlaylistExpander("Audio230335/test", "Test")
				.expand(new String[]{"tone_low.wav", "https://tracks.test/a.mp3", "https://radio.test/live"},
						new String[]{"Low", "A", "Live"}, new String[]{"", "", ""}, new String[]{"asset", "url", "stream"})
				.build();
		// A non-zero index shows that the reload restores the current position, not just the
		// tracks.
		saved.setCurrentIndex(1);
		Audio230335_PlaylistManager.setCurrentPlaylist(saved);
		assertTrue(run("SAVE", "test.json", 0).getAction().endsWith("PLAYLIST_SAVED"));

		// With the current playlist cleared, a LOAD that succeeds must have rebuilt it from the
		// file.
		Audio230335_PlaylistManager.setCurrentPlaylist(null);
		// 86400000 ms is one day, far more than the file's age.
		assertTrue(run("LOAD", "test.json", 86400000L).getAction().endsWith("PLAYLIST_LOADED"));
		Playlist loaded = Audio230335_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.matches(saved) && loaded.hasSameOrder(saved));
		assertEquals(1, loaded.getCurrentIndex());
		assertTrue(loaded.getItem(2).type.isLive());

		// Sleeping 20 ms makes the file older than the 10 ms limit below, so the same file now
		// loads as stale.
		Thread.sleep(20);
		Intent stale = run("LOAD", "test.json", 10);
		assertTrue(stale.getAction().endsWith("PLAYLIST_NOT_LOADED"));
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
		// The STALE status can also be read afterwards through getStatus, not only from the
		// broadcast.
		assertEquals(PlaylistStatus.STALE, Audio230335_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void missingFileIsNotFound() {
		Intent result = run("LOAD", "absent.json", 86400000L);
		assertTrue(result.getAction().endsWith("PLAYLIST_NOT_LOADED"));
		assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void unreadableFileIsNotLoadedAndLeavesNoLoadRunning() throws Exception {
		// A file cut short, as a save that did not finish leaves it: PlaylistScreen expands the
		// arrays only on PLAYLIST_NOT_LOADED, and loads again only when no load seems to run.
		Context app = RuntimeEnvironment.getApplication();
		// The file name is the one the load below asks for. The JSON stops after a number with no
		// closing brace, so it cannot be parsed.
		try (OutputStream out = app.openFileOutput("Audio230300_playlist.json", Context.MODE_PRIVATE)) {
			out.write("{\"timestamp\": 1".getBytes("UTF-8"));
		}
		Intent load = new Intent(PACKAGE + "Audio230300.PlaylistManager.action.LOAD")
				.putExtra(EXTRA + "FILENAME", "Audio230300_playlist.json");
		Robolectric.buildIntentService(Audio230300_PlaylistManager.class, load).create().handleIntent();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent result = sent.get(sent.size() - 1);
		assertTrue(result.getAction().endsWith("PLAYLIST_NOT_LOADED"));
		assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
		// After the error path the loading flag must be cleared; otherwise a later load would be
		// blocked.
		assertFalse(Audio230300_PlaylistManager.isLoadingOrExpanding(RuntimeEnvironment.getApplication()));
	}
}
