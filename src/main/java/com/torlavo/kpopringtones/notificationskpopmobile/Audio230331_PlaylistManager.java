/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time, where the
 * intent action picks whether to load, expand or save. Every status change is written to a private
 * SharedPreferences file so that any context can query progress through the static isLoading,
 * isExpanding and isSaving helpers. The static currentPlaylist links the steps: a successful LOAD
 * or EXPAND sets it, and later EXPAND and SAVE intents read it. Results are reported as
 * broadcasts. CANCEL is handled in onStartCommand on the main thread, which flags the loader and
 * expander that the worker checks after each step.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.PlaylistExpander;
import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio230331_PlaylistManager extends IntentService {

	private static final String preferencesName = 
		"com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager";
	private static final String statusPrefKey = "STATUS";

	/**
	 * Static, so it outlives a single service instance within the process; it stays null until a
	 * LOAD succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set, it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
					preferencesName,
					Context.MODE_PRIVATE
				);
		if (prefs != null && prefs.contains(statusPrefKey)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(
							statusPrefKey,
							PlaylistStatus.UNKNOWN.name()
						)
				);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio230331_PlaylistManager() {
		super("Audio230331_PlaylistManager");
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistLoader loader = new PlaylistLoader();
		if (loader != null) {
			// Kept in the field so onStartCommand and onDestroy can mark it cancelled from another
			// thread.
			this.loader = loader;
			try {
				// The time is taken before open, so the age does not include the time spent
				// opening the file.
				long currentTimeMillis = System.currentTimeMillis();
				loader.open(this, fileName);
				// A cancelled load sets no status here, so the status stays LOADING and null is
				// returned. A failed load sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long pls_ts = loader.timestamp;
					long ageMillis = currentTimeMillis - pls_ts;
					// A maxAgeMillis of zero or less turns the age check off. Example: with the
					// default 86,400,000 and a timestamp two days old, the age is 172,800,000, so
					// the playlist is STALE and the body is never read; a future timestamp
					// (negative age) is stale too.
					if (maxAgeMillis > 0
							&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty file name skips the save and ends in ERROR_SAVING with an
	 * error broadcast, as does an IOException from save.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if ( playlist != null && playlistFileName != null
				&& !"".equals(playlistFileName) ) {
			setStatus(PlaylistStatus.SAVING);
			// create playlist loader that will perform the actual saving
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
						playlistFileName
					);
				sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the error tail below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * commit writes synchronously, so the static readers see the new status as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				preferencesName,
				Context.MODE_PRIVATE
			);
		if (preferences != null) {
			Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(statusPrefKey, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current status, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra(
					"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
					filename
				);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID",
					playlistId
				);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status.equals(PlaylistStatus.EXPANDING);
	}

	/**
	 * Both helpers read the persisted status, so they work without a service instance; EXPANDING
	 * counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status.equals(PlaylistStatus.LOADING) ||
				status.equals(PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status.equals(PlaylistStatus.SAVING) ||
				status.equals(PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While a save is under way the loader is not cancelled, so the file write can finish.
		if (!status.equals(PlaylistStatus.SAVING)) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.action.LOAD".equals(action)) {
				// Persisted before any work starts, so isLoading is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME"
					);
				// The age limit defaults to one day when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS
					);
				// load playlist
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns, and it takes
					// priority over any playlist that was read.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intentLoaded = new Intent();
							intentLoaded.setAction(
									"com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.broadcast.PLAYLIST_LOADED"
								);
							intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							intentLoaded.putExtra(
									"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
									filename
								);
							sendBroadcast(intentLoaded);
						}
					} else {
						// Reached for STALE, NOT_FOUND, ERROR_LOADING, or a LOADING status left by
						// a cancelled loader; the STATUS extra tells receivers which one.
						Intent intentFailed = new Intent();
						intentFailed.setAction(
								"com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
							);
						intentFailed.addCategory(Intent.CATEGORY_DEFAULT);
						intentFailed.putExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS",
								status.name()
							);
						intentFailed.putExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
								filename
							);
						sendBroadcast(intentFailed);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one
				// it ends in ERROR_EXPANDING.
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					Playlist expandedPlaylist = null;
					// Each resource ID defaults to 0 when its extra is missing, and 0 is not a
					// valid resource ID, so getStringArray would throw
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
							0
						);
					int titlesResId = intent.getIntExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
							0
						);
					int descrsResId = intent.getIntExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0
						);
					int trackTypeResId = intent.getIntExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0
						);
					String filename = intent.getStringExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME"
						);
					// A save follows only when the flag is set and the file name is not empty; a
					// null file name passes this test but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean expandPlaylistFlag = !"".equals(filename) &&
							intent.getBooleanExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false
							);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.name
								);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descrs = resources
										.getStringArray(descrsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypeResId);
								expander.author = currentPlaylist.author;
								expandedPlaylist = expander.expand(
									files, titles, descrs, trackTypes
								).build();
							}
						}
					}
					// The expander may be cancelled while expand runs, so this is checked before
					// the result is used.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent intent1 = new Intent();
								intent1.setAction(
										"com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
									);
								intent1.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								intent1.putExtra(
										"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id
									);
								sendBroadcast(intent1);
							}
							// The save runs within the same intent, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (expandPlaylistFlag) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME"
							)
					);
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
		return;
	}

	/**
	 * Runs on the main thread when the intent arrives, so a CANCEL can act while an earlier intent
	 * is still running on the worker. The intent is still passed to super, which queues it like
	 * any other.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;

			// stop all processing
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
