/*
 * Checks Playlist navigation, shuffle and track typing on playlists built with PlaylistExpander.
 * The helper builds n tracks named t0.wav, t1.wav and so on, reusing that one array for the first
 * three arguments and passing an empty types array. The tests then step through repeat modes,
 * shuffle a 20-track list, and check how explicit and blank types map to AudioItem types.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist playlist(int size) {
		String[] files = new String[size];
		for (int i = 0; i < size; i++)
			files[i] = "t" + i + ".wav";
		return new Playlist.PlaylistExpander("id", "name").expand(files, files, files, new String[0]).build();
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist p = playlist(3);
		// Two manual steps move from 0 to 2. An automatic advance past the last track with repeat
		// off then returns false and stays on 2.
		p.advance(Playlist.AdvanceReason.MANUAL);
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertFalse(p.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays the same track: advance reports true, but the index stays 2.
		assertTrue(p.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps forward from the last track to 0, and previous then wraps back from 0
		// to 2.
		assertTrue(p.advance(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(0);
		// With repeat OFF, previous at index 0 stays at 0 instead of wrapping.
		p.previous();
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrack() {
		// With 20 tracks, a shuffle that leaves the order unchanged, which would make the
		// hasSameOrder check fail, is very unlikely.
		Playlist p = playlist(20);
		p.setCurrentIndex(7);
		AudioItem current = p.getCurrentItem();
		p.shuffle();
		// The same AudioItem object must stay current after the shuffle, though its position may
		// change.
		assertSame(current, p.getCurrentItem());
		Playlist original = playlist(20);
		// matches must hold regardless of order, while hasSameOrder must not; a fresh playlist
		// serves as the unshuffled reference.
		assertTrue(p.matches(original));
		assertFalse(p.hasSameOrder(original));
	}

	@Test
	public void trackTypesComeFromTheTypesArray() {
		Playlist p = new Playlist.PlaylistExpander("id", "name").expand(
				new String[]{"a.wav", "https://t.test/b.mp3", "https://t.test/live", "https://t.test/c.mp3", "d.wav"},
				new String[0], new String[0], new String[]{"asset", "url", "stream", "", ""}).build();
		// Explicit types decide: an asset is not cacheable, a url is cacheable and not live, and a
		// stream is live and still has a URL. Blank types fall back on the file name, so the https
		// .mp3 becomes URL and d.wav becomes ASSET.
		assertTrue(p.getItem(0).isAsset() && !p.getItem(0).isCacheable());
		assertTrue(p.getItem(1).isCacheable() && !p.getItem(1).type.isLive());
		assertTrue(p.getItem(2).type.isLive() && p.getItem(2).hasUrl());
		assertEquals(AudioItem.Type.URL, p.getItem(3).type);
		assertEquals(AudioItem.Type.ASSET, p.getItem(4).type);
	}
}
