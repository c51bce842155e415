package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread.
 * CANCEL is acted on in onStartCommand on the main thread, so it takes effect while a queued
 * request is still running.
 */
public class Audio230359_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives each service instance. Set by LOAD, by EXPAND and by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy write or read them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL request.
	 */
	private volatile boolean cancelled;

	public Audio230359_PlaylistManager() {
		super("Audio230359_PlaylistManager");
	}

	/**
	 * Gets the {@link Playlist} tracked by this <code>PlaylistManager</code>;
	 * that is, the currently active playlist. The current playlist is set when
	 * a playlist is loaded or when it is created via expansion of a generated
	 * playlist.
     *
     * @return The <code>Playlist</code> currently active, if any.
     */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
     * Loads a playlist from the given file and updates the status accordingly.
     * A playlist older than the given maximum age is rejected as stale.
     *
     * @param filename The name of the file from which the playlist is being loaded.
     * @param maxAge The maximum age of an acceptable playlist, in milliseconds.
     * @return The loaded playlist, or null if it was stale, missing, cancelled or unreadable.
     */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// Kept in the field so onStartCommand and onDestroy can mark this loader cancelled while
		// it runs.
		Playlist.PlaylistLoader playlistLoader = this.playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			Playlist playlist = null;
			try {
				// The age is measured from before the load, so time spent loading does not count
				// toward it.
				final long atTimeMillis = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// If the loader ends up failed or cancelled, nothing is read and null is
				// returned; a failure sets ERROR_LOADING, a cancel leaves the status unchanged.
				if (!playlistLoader.isFailed() && !playlistLoader.isCancelled()) {
					long lastSaved = playlistLoader.timestamp;
					long playlistAge = atTimeMillis - lastSaved;
					// A maxAge of 0 or less disables the check. A negative age, meaning a save
					// time in the future, counts as stale. Example: with maxAge 86400000 and a
					// save 25 h ago, the age is 90000000, so the playlist is STALE.
					if (maxAge > 0L && (playlistAge < 0L || playlistAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
		return null;
	}

    /**
     * Gets the status last persisted to the <code>SharedPreferences</code>, or
     * {@link PlaylistStatus#UNKNOWN} if none has been stored.
     *
     * @param context The parent <code>Context</code> which has access to the preferences.
     * @return The current <code>PlaylistStatus</code>.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// The name must match the one in setStatus.
		SharedPreferences prefs =
        	context.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	// valueOf throws if the stored name matches no constant, so renaming a PlaylistStatus
        	// constant breaks values already persisted.
        	playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
	}

    /**
     * Sets the current playlist.
     *
     * @param currentPlaylist The playlist to set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio230359_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves a <code>Playlist</code> to disk and broadcasts the result.
     *
     * @param playlist The <code>Playlist</code> to save; if null, an error is broadcast.
     * @param filename The filename to which the <code>Playlist</code> should be saved; if
	 * null or empty, an error is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips to the ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                /*
                 * Notify the application that a playlist has been saved;
                 * pass the filename via an intent extra.
                 */
                Intent saveBroadcastIntent = new Intent();
                saveBroadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saveBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveBroadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(saveBroadcastIntent);
                // Returning here keeps a successful save from reaching the error path.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments or an IOException during save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current status and persists it to the <code>SharedPreferences</code>.
     *
     * @param newStatus The new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
		// commit() writes synchronously, so readStatus sees the new value as soon as this returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", newStatus.name());
				prefsEdit.commit();
			}
		}
	}

    /**
     * Broadcasts an error that has occurred with respect to the <code>PlaylistManager</code>,
     * along with the current status.
     *
     * @param filename The name of a file from which this error may have occurred, if any; otherwise, null.
     * @param playlistId The ID of a playlist expanded by this error may have occurred, if any; otherwise, null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.broadcast.ERROR");
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the status the caller set just before calling, so setStatus must come
        // first.
        errorBroadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) errorBroadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) errorBroadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(errorBroadcastIntent);
    }

    /**
     * This reads the persisted status, so it needs no service instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Invoked when the Service is first created.
     */
    @Override
    public void onCreate() {
		super.onCreate();
	}

    /**
     * Invoked upon destruction of the Service. Cancels a running loader, unless it is
     * saving, and a running expander.
     */
    @Override
    public void onDestroy() {
		/*
		 * A loader that is saving is left to finish.
		 */
    	if (status != PlaylistStatus.SAVING) {
    		// The volatile field is copied to a local so the null check and the use see the same
    		// loader.
    		final Playlist.PlaylistLoader playlistLoader = this.playlistLoader;
    		if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
		final Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		// Loader and expander are flagged before super.onDestroy() stops the worker looper.
		super.onDestroy();
	}

    /**
     * Handles the load, expand and save requests on the worker thread.
     *
     * @param intent The intent specifying the operation to perform.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.action.LOAD".equals(action)) {

				/*
				 * A playlist is loaded from the named file.
				 */
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {

					final Playlist playlist = loadPlaylist(filename, maxAge);

					// A cancel from onStartCommand, a cancelled loader or a cancelled expander
					// turns the outcome into CANCELLED_LOADING whether or not a playlist was read.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							final Intent loadBroadcastIntent = new Intent();
							loadBroadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is set before the broadcast so receivers can call
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							loadBroadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadBroadcastIntent);
						} else {
							// The STATUS extra tells receivers why nothing loaded: STALE,
							// NOT_FOUND or ERROR_LOADING.
							final Intent notLoadedBroadcastIntent = new Intent();
							notLoadedBroadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedBroadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
							notLoadedBroadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedBroadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is reported without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				/*
				 * Intent extras read:
				 * 
				 * - EXTRA_FILES_RES_ID
				 * - EXTRA_TITLES_RES_ID
				 * - EXTRA_DESCRIPTIONS_RES_ID
				 * - EXTRA_TRACK_TYPES_RES_ID
				 * - EXTRA_FILENAME
				 * - EXTRA_SAVE_AFTER_EXPANDING
				 */
				final Playlist currentPlaylist = Audio230359_PlaylistManager.currentPlaylist;
				// Expansion needs a current playlist. Without one the error carries no playlist
				// ID.
				if (currentPlaylist != null) {
					Playlist playlist = null;
					final String playlistId = currentPlaylist.id;
					// All four IDs must name string-array resources. getStringArray throws
					// Resources.NotFoundException for an ID of 0.
					final int filesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving whatever the flag says.
					final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null) {
								final String[] audioFiles = resources.getStringArray(filesResId);
								final String[] nowPlayingTitles = resources.getStringArray(titlesResId);
								final String[] nowPlayingDescriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The header fields are copied so the expanded playlist keeps the
								// source playlist's metadata.
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.name = currentPlaylist.name;
								playlistExpander.description = currentPlaylist.description;
								playlist = playlistExpander.expand(audioFiles, nowPlayingTitles, nowPlayingDescriptions, trackTypes).build();
							}
						}
					}

					// A cancelled expander takes precedence even if a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (currentPlaylist != null) {
							final Intent expandBroadcastIntent = new Intent();
							expandBroadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast so receivers
							// see the expanded one.
							Audio230359_PlaylistManager.currentPlaylist = playlist;
							expandBroadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(expandBroadcastIntent);
						}
						// The save runs on the same worker thread after the EXPANDED broadcast and
						// ends in SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.action.SAVE".equals(action)) {

				// A null current playlist or filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME"));

			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.action.CANCEL".equals(action)) {

				// Cancellation is handled in onStartCommand.

			}
		}
	}

    /**
	 * Handles a cancel request at once, outside the worker thread: cancels the loader and
	 * the expander and stops the service.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
        	final String action = intent.getAction();
        	if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.action.CANCEL".equals(action)) {

				// This runs on the main thread before any queued request, so the worker sees the
				// flag on its next check.
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

        		if (playlistExpander != null) {
	    			playlistExpander.cancel();
	    		}

				// This stops the service, and onDestroy cancels the loader and expander again.
				stopSelf();
        	}
        }
		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
    }
}
