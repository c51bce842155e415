package com.torlavo.kpopringtones.notificationskpopmobile;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Ordered list of {@link AudioItem}s with a current index, shuffle and repeat modes.
 * <p>
 * A screen's tracks come from its four string arrays (files, titles, descriptions, types; see
 * {@link AudioItem.Type} for the type values). A list whose tracks are all bundled assets is built
 * directly with {@link PlaylistExpander#fromResources}. A list with remote tracks ("url" or
 * "stream") is expandable: its playlist manager expands it from the arrays on a worker thread and
 * keeps it in a JSON file in the app's files folder ({@link PlaylistLoader}), which the refresh
 * item rebuilds and which goes stale after the screen's maximum age.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/**
	 * MANUAL for the next button; AUTOMATIC when a track has played to its end.
	 */
	public enum AdvanceReason {
		MANUAL,
		AUTOMATIC
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	private static final Random random = new Random();

	public String id;
	public String name;
	public String description;
	public String category;
	public String author;
	/** Assets folder that asset uris are relative to; null or empty for the assets root. */
	public String folder;
	/** Class name of the screen that shows this playlist. */
	public String className;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;

	Playlist(final List<AudioItem> items) {
		this.items = items;
	}

	/**
	 * @param typesResId Track types array
	 * @param filesResId Track files array
	 * @return True when any track is remote, so the list goes through the playlist manager
	 */
	public static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesResId);
		final String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < files.length; ++i) {
			if (AudioItem.Type.fromName(i < types.length ? types[i] : null, files[i]) != AudioItem.Type.ASSET)
				return true;
		}
		return false;
	}

	/**
	 * Called by the screens before they compare their playlist with the service's. Playlists
	 * keep no shared state, so there is nothing to prepare.
	 */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(final int index) {
		return (index >= 0) && (index < items.size());
	}

	/**
	 * @return Item at index, or null for an index out of range
	 */
	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * @return Uri of the item at index, or null for an index out of range
	 */
	public String getUri(final int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	/**
	 * @return True when index holds a track with a uri
	 */
	public boolean isPlayable(final int index) {
		return isValidIndex(index) && (items.get(index).uri.length() > 0);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * @param index New current index; an index out of range is ignored
	 */
	public void setCurrentIndex(final int index) {
		if (isValidIndex(index))
			currentIndex = index;
	}

	public boolean isCurrentIndex(final int index) {
		return (index != -1) && (index == currentIndex);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * @return Index of this very item object, or -1
	 */
	public int indexOf(final AudioItem item) {
		for (int i = 0; i < items.size(); ++i) {
			if (items.get(i) == item)
				return i;
		}
		return -1;
	}

	/**
	 * @return Index of the first item with this uri, or -1
	 */
	public int indexOfUri(final String uri) {
		for (int i = 0; i < items.size(); ++i) {
			if (TextUtils.equals(items.get(i).uri, uri))
				return i;
		}
		return -1;
	}

	/**
	 * Moves to the next track. A track that ends is played again under ONE_TRACK; past the last
	 * track the list starts over under ALL_TRACKS and otherwise stays where it is.
	 * @return True when the current index points at the track to play next
	 */
	public boolean advance(final AdvanceReason reason) {
		if (items.isEmpty())
			return false;
		if ((reason == AdvanceReason.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
			return true;
		int next = currentIndex + 1;
		if (next >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			next = 0;
		}
		currentIndex = next;
		return true;
	}

	/**
	 * Moves to the previous track; before the first one it goes to the last under ALL_TRACKS and
	 * otherwise stays on the first.
	 */
	public void previous() {
		if (items.isEmpty())
			return;
		if (currentIndex > 0)
			--currentIndex;
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = items.size() - 1;
		else
			currentIndex = 0;
	}

	/**
	 * Puts the items in a random order; the current item stays current.
	 */
	public void shuffle() {
		final AudioItem current = getCurrentItem();
		Collections.shuffle(items, random);
		if (current != null)
			currentIndex = indexOf(current);
	}

	/**
	 * @return True when other is the same playlist (same id), in any order or instance
	 */
	public boolean matches(final Playlist other) {
		return (other != null) && TextUtils.equals(id, other.id);
	}

	/**
	 * @return True when other is this very playlist object
	 */
	public boolean isEqualTo(final Playlist other) {
		return other == this;
	}

	/**
	 * @return True when other holds the same tracks in the same order
	 */
	public boolean hasSameOrder(final Playlist other) {
		if ((other == null) || (other.items.size() != items.size()))
			return false;
		for (int i = 0; i < items.size(); ++i) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Builds a playlist from a screen's track arrays. A screen builds a fixed list with
	 * {@link #fromResources}; a playlist manager expands a list on its worker thread with
	 * {@link #expand}, and can cancel it from another thread.
	 */
	public static class PlaylistExpander {

		private enum State {
			PENDING,
			RUNNING,
			FINISHED,
			CANCELLED
		}

		public String id;
		public String name;
		public String description;
		public String category;
		public String author;
		public String folder;
		public String className;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile State state = State.PENDING;

		/**
		 * The screens' form; they set id and the other fields afterwards.
		 */
		public PlaylistExpander(final Context context) {
		}

		public PlaylistExpander(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds the tracks of the four arrays.
		 */
		public PlaylistExpander fromResources(final Context context, final int filesResId, final int titlesResId, final int descriptionsResId, final int typesResId) {
			final Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/**
		 * Adds a track for each file; a missing title, description or type is empty. Stops early
		 * when cancelled.
		 */
		public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
			synchronized (this) {
				if (state == State.PENDING)
					state = State.RUNNING;
			}
			for (int i = 0; (i < files.length) && (state != State.CANCELLED); ++i) {
				items.add(new AudioItem(files[i], valueAt(titles, i), valueAt(descriptions, i),
						AudioItem.Type.fromName(valueAt(types, i), files[i])));
			}
			return this;
		}

		/**
		 * @return The playlist, or null when cancelled
		 */
		public Playlist build() {
			synchronized (this) {
				if (state == State.CANCELLED)
					return null;
				state = State.FINISHED;
			}
			final Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = id;
			playlist.name = name;
			playlist.description = description;
			playlist.category = category;
			playlist.author = author;
			playlist.folder = folder;
			playlist.className = className;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (!items.isEmpty())
				playlist.currentIndex = 0;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		public synchronized void cancel() {
			if (state != State.FINISHED)
				state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		private static String valueAt(final String[] values, final int index) {
			return ((values != null) && (index < values.length)) ? values[index] : "";
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's files folder. Loading is in two
	 * steps, so the manager can check the age first: {@link #open} reads the file and its save
	 * time ({@link #timestamp}), {@link #read} makes the playlist. Another thread may set
	 * {@link #state} to CANCELLED at any time; a file that is not a playlist leaves it FAILED.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;
		/** Time the file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		/**
		 * @param playlist Playlist to save
		 */
		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file and its save time.
		 * @throws java.io.FileNotFoundException When there is no such file
		 */
		public void open(final Context context, final String fileName) throws IOException {
			if (!moveTo(LoaderState.RUNNING))
				return;
			final String text;
			final InputStream in = context.openFileInput(fileName);
			try {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; )
					bytes.write(buffer, 0, n);
				text = bytes.toString("UTF-8");
			} finally {
				in.close();
			}
			try {
				json = new JSONObject(text);
				timestamp = json.getLong("timestamp");
			} catch (final JSONException e) {
				json = null;
				moveTo(LoaderState.FAILED);
			}
		}

		/**
		 * @return Playlist of the file that {@link #open} read, or null when cancelled or failed
		 */
		public Playlist read(final Context context) {
			if ((json == null) || (state != LoaderState.RUNNING))
				return null;
			try {
				final JSONArray array = json.getJSONArray("items");
				final List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; (i < array.length()) && (state != LoaderState.CANCELLED); ++i) {
					final JSONObject o = array.getJSONObject(i);
					final AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
							AudioItem.Type.valueOf(o.getString("type")));
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					items.add(item);
				}
				final Playlist result = new Playlist(items);
				result.id = json.optString("id", null);
				result.name = json.optString("name", null);
				result.description = json.optString("description", null);
				result.category = json.optString("category", null);
				result.author = json.optString("author", null);
				result.folder = json.optString("folder", null);
				result.className = json.optString("className", null);
				result.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
				result.setCurrentIndex(json.optInt("currentIndex", -1));
				return moveTo(LoaderState.FINISHED) ? result : null;
			} catch (final JSONException | IllegalArgumentException e) {
				moveTo(LoaderState.FAILED);
				return null;
			}
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void save(final Context context, final String fileName) throws IOException {
			if (!moveTo(LoaderState.RUNNING))
				return;
			final String text;
			try {
				final JSONArray array = new JSONArray();
				for (final AudioItem item : playlist.items) {
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
							.put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				timestamp = System.currentTimeMillis();
				text = new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
						.put("description", playlist.description).put("category", playlist.category).put("author", playlist.author)
						.put("folder", playlist.folder).put("className", playlist.className).put("source", playlist.source.name())
						.put("currentIndex", playlist.currentIndex).put("items", array).toString();
			} catch (final JSONException e) {
				moveTo(LoaderState.FAILED);
				throw new IOException(e);
			}
			final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			moveTo(LoaderState.FINISHED);
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		/**
		 * @return False, leaving the state alone, once cancelled
		 */
		private synchronized boolean moveTo(final LoaderState next) {
			if (state == LoaderState.CANCELLED)
				return false;
			state = next;
			return true;
		}
	}
}
