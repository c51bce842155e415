/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread. It persists each step's status to private shared preferences and reports results as
 * broadcasts. The current playlist lives in a static field shared by every instance in the
 * process: a load stores it, an expand reads and replaces it, and a save writes it to a file, so
 * an expand needs an earlier successful load in the same process. A cancel request is intercepted
 * in onStartCommand on the main thread and sets the flags that the worker checks. Static helpers
 * let other components read the last persisted status.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio230333_PlaylistManager extends IntentService {

    /**
     * Result actions sent by this service, each with CATEGORY_DEFAULT; the error and not-loaded
     * broadcasts also carry EXTRA_STATUS with the status name.
     */
    public static final String BROADCAST_LOADED   = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED   = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED    = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR    = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.broadcast.ERROR";

    /**
     * ACTION_CANCEL is acted on in onStartCommand, so it takes effect while an earlier queued
     * request is still running.
     */
    public static final String ACTION_LOAD   = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE   = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME                 = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS        = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID             = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID            = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID       = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID              = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS                   = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";

    /**
     * Key in PREF_FILE holding the PlaylistStatus name written by setStatus.
     */
    private static final String STATUS  = "STATUS";

    // pref file name for storing the last status of the manager
    private static final String PREF_FILE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // one day


    /**
     * Static so a playlist loaded by one service instance is still there when a later expand or
     * save request starts a new instance, for as long as the process lives.
     */
    private static Playlist loadedPlaylist = null;

    static Playlist getLoadedPlaylist () { return loadedPlaylist; }

    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }


    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader   loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio230333_PlaylistManager() { super("Audio230333_PlaylistManager"); }


    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored text is not an enum name, which cannot happen while setStatus is the only writer.
     */
    static PlaylistStatus readStatus (ContextWrapper wrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREF_FILE, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * These helpers report the last persisted value, so they can still see LOADING or EXPANDING
     * after the service has stopped if no later status was written.
     */
    static boolean isLoadingOrExpanding (ContextWrapper wrapper) {

        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper wrapper) {

        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding (ContextWrapper wrapper) {

        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }



    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING the loader is left alone; otherwise a running or pending load
        // is marked CANCELLED, which loadPlaylist and onHandleIntent check.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is written before validation, so a missing filename still goes LOADING
                // then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename  = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the default of one day applies; zero or a negative value turns
                // the age check off in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or at LOADING
                    // if the loader was cancelled.
                    final Playlist loadingPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins over a result, so a playlist read just before a cancel is
					// discarded and loadedPlaylist keeps its previous value.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadingPlaylist != null) {
						if (loadingPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist is replaced before the broadcast is sent, so
                            // receivers that call getLoadedPlaylist see the new playlist.
                            loadedPlaylist = loadingPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// A null result without a cancel means stale, not found or failed; for
						// example, a file older than the maximum age gives EXTRA_STATUS STALE.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename); // so that we know which playlist was not loaded
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Works on a local snapshot, so the playlist being expanded stays the same even if
				// the static field changes.
				Playlist playlistToExpand = loadedPlaylist;

				if (playlistToExpand != null) {

					// The id is kept for the error broadcasts sent after expansion.
					final String playlistId  = playlistToExpand.id;

					// All four array ids are required: getStringArray throws
					// Resources.NotFoundException for id 0 or an unknown id, and nothing here
					// catches it.
					int filesResId   = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descrsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// The save target reuses the EXTRA_FILENAME extra.
					String saveAfterExpanding = intent.getStringExtra(EXTRA_FILENAME);
					// Example: filename null and flag true gives saveAfter true; savePlaylist then
					// rejects the null and broadcasts ERROR_SAVING.
					boolean saveAfter = !"".equals(saveAfterExpanding) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// A cancel that arrives before expansion starts ends the request here, leaving
					// loadedPlaylist unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {

						Resources resources = getResources();
						if (resources != null) {

							// Stored in the field so onStartCommand and onDestroy can cancel it
							// during expansion; name, category and description are copied from the
							// source playlist.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (expander != null) {
								String[] files  = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descrs = resources.getStringArray(descrsResId);
								String[] types  = resources.getStringArray(typesResId);
								expander.name = playlistToExpand.name;
								expander.category = playlistToExpand.category;
								expander.description = playlistToExpand.description;
								expandedPlaylist = expander.expand(files, titles, descrs, types).build();
							}
						}
					}
					// Cancellation during expansion takes precedence even when build returned a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save happens after the EXPANDED broadcast, so the status goes
						// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(expandedPlaylist, saveAfterExpanding);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist has been loaded in this process, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                String  filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is loaded; a null playlist or a null or empty filename
                // ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. If the header
     * was cancelled, the status stays LOADING; if it failed, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String name, long maxAgeMillisecs) {

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                Playlist playlist = null;
                // now is taken before open, so the time spent opening the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.open(this, name);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with the one-day maximum, a timestamp 90,000,000 ms before now
                    // gives age > 86,400,000, so STALE and null; a timestamp in the future gives a
                    // negative age and is also stale.
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after read returns; an IOException from read jumps to
                        // the catch below.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        return playlist;
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Broadcasts SAVED on success; invalid arguments and IOException both fall through to
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy skips this loader because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value once this
     * returns; the blocking disk write happens on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers set the status first, as in the ERROR_LOADING path of
     * ACTION_LOAD.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename); // so that we know which playlist file failed
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId); // so that we know which playlist failed
        sendBroadcast(broadcastIntent);
    }


    /**
     * Called on the main thread for every start request before IntentService queues it, so a
     * cancel reaches the running loader or expander without waiting. The cancel intent is still
     * passed to super and queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand (final Intent intent, int flags, int startid) {

        String action = null;
        if (intent != null && ACTION_CANCEL.equals((action = intent.getAction()))) {

            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startid);
    }
}
