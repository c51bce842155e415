/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast carrying filename, status or playlist id extras. Every
 * status change goes through setStatus, which keeps it in a field and commits it to private shared
 * preferences, so the static getStatus helpers let other components check whether the service is
 * busy. The static currentPlaylist links the actions: LOAD and EXPAND replace it on success, while
 * SAVE and EXPAND read it. A CANCEL intent is handled in onStartCommand on the main thread, and
 * the worker checks the resulting flags after loading or expanding so it sends ERROR instead of a
 * result.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.PlaylistExpander;
import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.PlaylistLoader;
import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist tasks
 * such as loading, saving and expanding playlists.
 * Results are sent as broadcasts.
 */
public class Audio230357_PlaylistManager extends IntentService {

	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and other
	 * classes in the package can read it through getCurrentPlaylist; it stays null until one is
	 * set.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These are shared between the main thread (onStartCommand, onDestroy) and the worker thread,
	 * hence volatile: the worker creates the loader and expander, and the main thread sets
	 * cancelled and cancels whichever of them is live.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	public Audio230357_PlaylistManager() {
		super("Audio230357_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status last committed by setStatus and turns the stored enum name back into a
	 * value with valueOf; returns UNKNOWN when the preferences hold no STATUS entry, for example
	 * before any request has run.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper
				.getSharedPreferences(
						"com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager",
						Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return Audio230357_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio230357_PlaylistManager
				.getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio230357_PlaylistManager
				.getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sends the ERROR broadcast with the current status name, so receivers can tell from one
	 * action which operation failed, for example ERROR_SAVING or CANCELLED_EXPANDING; the filename
	 * and playlist id extras are added only when non-null, so a receiver gets null for any that
	 * are left out.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {

		final Intent notificationIntent = new Intent();
		notificationIntent
				.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.broadcast.ERROR");
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

		notificationIntent
				.putExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS",
						status.name());

		if (filename != null) {

			notificationIntent
					.putExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
							filename);
		}
		if (playlistId != null) {

			notificationIntent
					.putExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}

		sendBroadcast(notificationIntent);
	}

	/**
	 * Returns null unless the file loads, is neither cancelled nor failed, and is young enough.
	 * Status ends as FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING, the latter two
	 * also when the loader fails or is cancelled.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMilliSecs) {

		Playlist playlist = null;
		loader = new PlaylistLoader();

		if (loader != null) {

			try {
				// Taken before open(), so the age is measured from when loading started.
				final long now = System.currentTimeMillis();

				loader.open(this, filename);

				if (loader.isCancelled() || loader.isFailed()) {
					// Loading was cancelled or failed - bail out
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
							: PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Worked example: with now at 1,000,000 and a file timestamp of 900,000 the age is
				// 100,000 ms, inside the default 86,400,000 limit, so the file is read; a
				// timestamp later than now gives a negative age and counts as stale. A
				// maxAgeMilliSecs of zero or less turns the check off.
				final long age = now - loader.timestamp;

				if ((maxAgeMilliSecs > 0)
						&& ((age < 0) || (age > maxAgeMilliSecs))) {
					// We have the playlist, but it's too old.
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// read is called only after the age check passes, so a stale file yields null
				// without being read.
				playlist = loader.read(this);

				setStatus(PlaylistStatus.FRESH);

			} catch (final FileNotFoundException e) {
				// Caught before IOException, of which FileNotFoundException is a subclass, so a
				// missing file ends as NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread as each intent arrives, before it waits in the worker queue, so a
	 * CANCEL reaches a load or expansion already running in onHandleIntent instead of waiting
	 * behind it. stopSelf then leads to onDestroy, and the superclass still queues the CANCEL,
	 * which onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;

				if (loader != null) {
					// Stop the loader.
					loader.state = LoaderState.CANCELLED;
				}

				if (expander != null) {
					// Cancel the expander.
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A loader that is pending or running is cancelled unless the status is SAVING, so a save is
	 * not cut off when the service is destroyed; an expander is cancelled whenever it is pending
	 * or running.
	 */
	@Override
	public void onDestroy() {

		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Writes the playlist through a PlaylistLoader built around it. Success ends in SAVED and a
	 * PLAYLIST_SAVED broadcast; null input, an empty filename or a thrown IOException ends in
	 * ERROR_SAVING and an ERROR broadcast. The new loader replaces the field, and because the
	 * status is SAVING meanwhile, onDestroy leaves it running.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if ((playlist == null) || (filename == null) || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent notificationIntent = new Intent();
				notificationIntent
						.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.broadcast.PLAYLIST_SAVED");
				notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notificationIntent
						.putExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
								filename);
				sendBroadcast(notificationIntent);

			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(final PlaylistStatus status) {

		this.status = status;

		// Persist the status in shared preferences.
		// This allows other components to check whether
		// this IntentService is busy.
		final SharedPreferences prefs = getSharedPreferences(
				"com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, unlike apply, so a getStatus call made right
				// afterwards sees the new value; it blocks only the worker thread, where every
				// call to setStatus is made.
				editor.commit();
			}
		}
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, and branches on the action;
	 * each branch first sets a starting status, so getStatus reports the work in progress until a
	 * final status replaces it.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.action.LOAD"
					.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");

				// The default of 86,400,000 ms is 24 hours (24 × 60 × 60 × 1000) and applies when
				// the sender gives no maximum age.
				final long maxAgeMilliSecs = intent
						.getLongExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename,
						maxAgeMilliSecs);

				// Checked after loading, so a CANCEL that arrives during loadPlaylist discards
				// even a playlist that did load and overwrites the status it set with
				// CANCELLED_LOADING.
				if (cancelled
						|| ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					// Return early.
					// Don't broadcast PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
					return;
				}

				if (playlist != null) {
					if (playlist != null) {

						final Intent notificationIntent = new Intent();
						notificationIntent
								.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.broadcast.PLAYLIST_LOADED");
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver that calls getCurrentPlaylist
						// already gets the new playlist.
						setCurrentPlaylist(playlist);
						notificationIntent
								.putExtra(
										"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
										filename);
						sendBroadcast(notificationIntent);
					}

				} else {
					final Intent notificationIntent = new Intent();
					notificationIntent
							.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, the
					// latter also when the loader reported failure.
					notificationIntent
							.putExtra(
									"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS",
									status.name());
					notificationIntent
							.putExtra(
									"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
									filename);
					sendBroadcast(notificationIntent);
				}

			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Save the currently loaded playlist under the
				// filename from the intent.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent
						.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");

				// currentPlaylist is null when nothing has been loaded or expanded yet;
				// savePlaylist then reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.action.EXPAND"
					.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Get the expander data from the current playlist.
				final Playlist oldPlaylist = currentPlaylist;
				String playlistId = "";

				// Expansion starts from the current playlist's id, name, folder and author;
				// without a current playlist it fails at once with an ERROR broadcast that carries
				// no extras.
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final int filesResId = intent
						.getIntExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
								0);
				final int titlesResId = intent
						.getIntExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
								0);
				final int descResId = intent
						.getIntExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				final int typesResId = intent
						.getIntExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);

				final String filename = intent
						.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");

				boolean saveFile = false;

				if (!"".equals(filename)) {
					saveFile = intent
							.getBooleanExtra(
									"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
				}

				Playlist playlist = null;

				// A CANCEL that has already been received skips the expansion and reports
				// CANCELLED_EXPANDING with the old playlist's id.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (oldPlaylist != null) {
					// Prepare the expander from the current playlist
					// and the resource arrays.
					final Resources res = getResources();

					if (res != null) {

						// Stored in the field before expand runs, so onStartCommand or onDestroy
						// can cancel it mid-expansion, and the isCancelled check below then picks
						// that up.
						expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

						if (expander != null) {

							final String[] files = res
									.getStringArray(filesResId);
							final String[] titles = res
									.getStringArray(titlesResId);
							final String[] descriptions = res
									.getStringArray(descResId);
							final String[] typeNames = res
									.getStringArray(typesResId);

							// Copy the playlist's settings to the expander.
							expander.folder = oldPlaylist.folder;
							expander.author = oldPlaylist.author;

							// The four string arrays from resources and the old playlist's folder
							// and author feed the expander, and build produces the new playlist.
							playlist = expander.expand(files, titles, descriptions,
									typeNames).build();
						}
					}
				}

				// Respond to a cancellation that may have been made
				// while the expander was running.
				if (((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					// Return early - don't broadcast PLAYLIST_EXPANDED.
					return;
				}

				// The new playlist becomes current before PLAYLIST_EXPANDED is sent, and the
				// optional save runs afterwards. Receivers therefore get PLAYLIST_EXPANDED before
				// PLAYLIST_SAVED, and the status moves from EXPANDED to SAVING, then to SAVED or
				// ERROR_SAVING.
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {

						final Intent notificationIntent = new Intent();
						notificationIntent
								.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);

						notificationIntent
								.putExtra(
										"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						sendBroadcast(notificationIntent);
					}
					if (saveFile) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);

				}
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
}
