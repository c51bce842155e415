/*
 * Drives AudioService directly under Robolectric: each test sends it start commands that carry a
 * track index, runs the main looper, then checks the service's getters and the broadcasts it sent.
 * bind() creates the service with a START intent and takes the instance out of its binder. It then
 * gives the service a four-track playlist of two assets, a remote URL and a URL whose data source
 * throws, and turns autoplay off. ShadowMediaPlayer prepares every source at once with a 2000 ms
 * duration, so looper time stands in for playback time. A receiver registered before the service
 * exists records each broadcast as its action suffix plus one extra, and the tests compare these
 * as ordered lists.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of every action and extra name the service reads and sends; the receiver strips it
	 * off again.
	 */
	static final String PACKAGE = "com.torlavo.kpopringtones.notificationskpopmobile";
	static final String REMOTE = "http://127.0.0.1:1/remote.mp3";
	/**
	 * bind() makes this data source throw an IOException, so track index 2 can never be prepared.
	 */
	static final String BROKEN = "http://127.0.0.1:1/broken.mp3";

	final Context context = RuntimeEnvironment.getApplication();
	/** Broadcasts of the service, as "STATE_CHANGED Playing", "NOW_PLAYING_TEXT_CHANGED Two", ... */
	final List<String> broadcasts = new ArrayList<>();
	/**
	 * Kept so send() can deliver later start commands to the same instance that bind() created.
	 */
	ServiceController<AudioService> controller;
	AudioService service;
	Playlist playlist;

	@Before
	public void bind() {
		// Every track plays for 2 s and is prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Only this source fails; the failure surfaces as the ERROR broadcast and the stopped
		// state checked in trackEndAdvancesByRepeatMode.
		ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("404"));
		IntentFilter filter = new IntentFilter();
		// Only these five actions are recorded; anything else the service sends is not seen by the
		// assertions.
		for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction(PACKAGE + ".broadcast." + name);
		// A filter must hold every category of an intent for it to match, so broadcasts that add
		// CATEGORY_DEFAULT get through only because of this line.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// For example, PACKAGE + ".broadcast.STATE_CHANGED" becomes "STATE_CHANGED".
				String name = intent.getAction().substring((PACKAGE + ".broadcast.").length());
				Object extra = null;
				// Keys are tried in this order and a later hit overwrites an earlier one, so a
				// broadcast with two of these extras is recorded with the last; with none, only
				// the bare name is recorded.
				for (String key : new String[] { "STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE" })
					if (intent.hasExtra(PACKAGE + ".extra." + key))
						extra = intent.getExtras().get(PACKAGE + ".extra." + key);
				// For example, a STATE_CHANGED broadcast whose STATE extra is Playing is recorded
				// as "STATE_CHANGED Playing".
				broadcasts.add(extra == null ? name : name + " " + extra);
			}
		}, filter);

		// As a screen does: bind with START, then hand over its playlist.
		Intent start = new Intent(PACKAGE + ".audio.action.START", null, context, AudioService.class);
		// Every intent sent to the service carries player type 0, here and in send().
		start.putExtra(PACKAGE + ".extra.PLAYER_TYPE", 0);
		controller = Robolectric.buildService(AudioService.class, start).create();
		// create() runs only onCreate; onBind is called by hand, and the binder's serviceRef
		// yields the service so the tests call it directly.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
		// Indices 0 to 3 carry the titles One to Four, which the tests read back through
		// getNowPlayingText and the NOW_PLAYING_TEXT_CHANGED broadcast.
		playlist = new Playlist.PlaylistExpander("test", "Test").expand(new String[] { "tone_low.wav", REMOTE, BROKEN, "tone_high.wav" },
				new String[] { "One", "Two", "Three", "Four" }, new String[0], new String[] { "asset", "url", "url", "asset" }).build();
		service.setPlaylist(playlist);
		service.startIndex = 0;
		// With autoplay off nothing plays until a PLAY command arrives, so each test's broadcast
		// list starts with its own first command.
		service.setAutoPlay(false);
	}

	/**
	 * Delivers one command as onStartCommand with flags 0 and start id 1, then runs what it
	 * posted. Broadcasts and state are therefore settled when it returns.
	 */
	void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, context, AudioService.class);
		intent.putExtra(PACKAGE + ".extra.TRACK_INDEX", trackIndex);
		intent.putExtra(PACKAGE + ".extra.PLAYER_TYPE", 0);
		controller.withIntent(intent).startCommand(0, 1);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Advances the paused main looper's clock, which moves the shadowed player's position and
	 * fires its completion: 500 ms gives position 500, and 2000 ms reaches a track's end.
	 */
	void idleFor(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playsPausesResumesSeeksAndStops() {
		send(service.getPlayAction(), 1);
		// The text and track change are announced before preparation starts, and Playing follows
		// Preparing within the same idle because the preparation delay is 0.
		assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED Two", "TRACK_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), broadcasts);
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals(REMOTE, service.getCurrentItem().uri);
		assertEquals(2000, service.getDuration());
		idleFor(500);
		assertEquals(500, service.getPosition());

		broadcasts.clear();
		send(service.getPauseAction(), 0);
		// Seeks through the service's method rather than an intent; the idle that follows delivers
		// POSITION_CHANGED 1500.
		service.seekTo(1500);
		ShadowLooper.idleMainLooper();
		// Play of the paused track resumes it where it was.
		send(service.getPlayAction(), 1);
		// No Preparing appears between Paused and Playing, so the track is resumed rather than
		// prepared again.
		assertEquals(List.of("STATE_CHANGED Paused", "POSITION_CHANGED 1500", "STATE_CHANGED Playing"), broadcasts);
		assertEquals(1500, service.getPosition());

		send(service.getStopAction(), 0);
		assertTrue(service.isStopped());
		// Once stopped, the position reads -1 and the now-playing text is empty rather than null.
		assertEquals(-1, service.getPosition());
		assertEquals("", service.getNowPlayingText());
	}

	@Test
	public void trackEndAdvancesByRepeatMode() {
		// An asset, from the app's assets.
		send(service.getPlayAction(), 0);
		// Track 0 has type asset, so it is not streamed.
		assertFalse(service.isStreaming());
		// 2000 ms ends track 0, and the service moves on to index 1, whose title is Two.
		idleFor(2000);
		assertEquals("Two", service.getNowPlayingText());

		// Next from index 1 reaches index 2 (BROKEN); its prepare failure sends ERROR with the
		// track's title and leaves the service stopped.
		send(service.getNextAction(), 0);
		assertTrue(broadcasts.contains("ERROR Unable to play Three"));
		assertTrue(service.isStopped());

		// Past the last track: stops under OFF, starts over under ALL_TRACKS.
		send(service.getPlayAction(), 3);
		// Index 3 is the last track, so its end leaves the service stopped under the repeat mode
		// then in force.
		idleFor(2000);
		assertTrue(service.isStopped());
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 3);
		// Under ALL_TRACKS, next from index 3 wraps to index 0 (One), and previous from index 0
		// wraps back to index 3 (Four).
		send(service.getNextAction(), 0);
		assertTrue(service.isPlaying());
		assertEquals("One", service.getNowPlayingText());
		send(service.getPreviousAction(), 0);
		assertEquals("Four", service.getNowPlayingText());
	}

	@Test
	public void downloadWithAutoplayPlaysTheCachedFile() throws IOException {
		// The file stays empty; ShadowMediaPlayer takes the duration from the provider set in
		// bind(), not from the file.
		File file = File.createTempFile("remote", ".mp3");
		Intent downloaded = new Intent(PACKAGE + ".AudioCache.broadcast.DOWNLOADED");
		downloaded.addCategory(Intent.CATEGORY_DEFAULT);
		downloaded.putExtra(PACKAGE + ".extra.FROM_URI", REMOTE);
		downloaded.putExtra(PACKAGE + ".extra.TO_PATH", file.getPath());
		downloaded.putExtra(PACKAGE + ".extra.AUTOPLAY", true);
		// Sent to the application, not to the service, so it reaches the service only through a
		// receiver that the service registered.
		context.sendBroadcast(downloaded);
		ShadowLooper.idleMainLooper();
		assertTrue(service.isPlaying());
		assertEquals(REMOTE, service.getCurrentItem().uri);
		// The item keeps REMOTE as its uri while playing the local file, so getCurrentItem still
		// matches but isStreaming is false.
		assertFalse(service.isStreaming());
	}
}
