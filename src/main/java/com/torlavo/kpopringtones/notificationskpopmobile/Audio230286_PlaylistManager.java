/*
 * Runs playlist load, expand and save requests on a background worker, picking the step from the
 * intent's action string. Each step records its progress through setStatus, which stores a
 * PlaylistStatus name in private shared preferences where readStatus and the static is-checks can
 * read it. Each step then sends a broadcast carrying filename, status or playlist id extras. A
 * loaded or expanded playlist goes into a static field shared with getCurrentPlaylist and
 * setCurrentPlaylist, and EXPAND and SAVE both work on that field, so a load or setCurrentPlaylist
 * call must come first. A cancel intent is acted on in onStartCommand, where it flags the service
 * and marks the active loader or expander cancelled.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper service to load, expand, and save playlists.
 */
public class Audio230286_PlaylistManager extends IntentService {
	
	/*
	 * Currently loaded playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The task used to load or save the playlist.
	 */
    private volatile Playlist.PlaylistLoader loadTask = null;

    /**
     * The expander to use to expand the playlist.
     */
    private volatile Playlist.PlaylistExpander expandTask = null;

	/**
	 * True if a cancel was requested.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Status of the playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the current playlist.
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads a previously saved playlist from a file.
	 * @param filename file name.
	 * @param maxAgeMilliSecs maximum age playlist can have
	 * @return the playlist read from file or null if can't
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMilliSecs)
	{
		Playlist retval = null;
		
		loadTask = new Playlist.PlaylistLoader();

		if (loadTask != null)
		{
			try
			{
				// The time is taken before open, so the age check measures the stored timestamp
				// against when loading began; a timestamp two hours old gives a delta of
				// 7,200,000, which passes a one-day limit.
				long t1 = System.currentTimeMillis();
				loadTask.open(this, filename);

				if (!loadTask.isCancelled() && !loadTask.isFailed())
				{
					long delta = t1 - loadTask.timestamp;

					// A limit of zero or less turns the age check off. A negative delta, meaning
					// the stored timestamp is later than now, counts as stale, as does any age
					// past the limit.
					if((maxAgeMilliSecs <= 0)||
							((delta >= 0)&&(delta <= maxAgeMilliSecs)))
					{
						retval = loadTask.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						// A stale file is opened but not read, so null is returned and the LOAD
						// handler reports STALE in its PLAYLIST_NOT_LOADED broadcast.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loadTask.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e1)
			{
				// A missing file is recorded as NOT_FOUND rather than ERROR_LOADING, so the status
				// extra sent later tells the two cases apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e2)
			{
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		// Null on any path except a fresh read. If the loader was cancelled, the status
		// is left as the caller set it.
		return retval;
	}
	
	/**
	 * Reads the status from the saved state.
	 * 
	 * @return playlist status.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		
		// The preference file name and the STATUS key must match those written in setStatus, since
		// this static reader runs on whatever context the caller passes.
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.torlavo.kpopringtones.notificationskpopmobile.Audio230286.PlaylistManager", MODE_PRIVATE);

		if ((prefs != null) && prefs.contains("STATUS"))
		{
			// Enum valueOf throws IllegalArgumentException if the stored string is not a
			// PlaylistStatus name.
			retval = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}
	
	/**
	 * Sets the specified playlist as current.
	 * @param playlist playlist to set.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Supplies the playlist that a later EXPAND or SAVE request will work on.
		currentPlaylist = playlist;
	}

	/**
	 * Save the specified playlist to a file with the specified name.
	 * @param pl playlist to save.
	 * @param filename filename without path.
	 */
	private void savePlaylist(Playlist pl,
			String filename)
	{
		boolean failed = false;

		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING; a null filename also leaves out the FILENAME extra from the error
		// broadcast.
		if ((pl != null)
				&& (filename != null)
				&& (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);

			// The save task is kept in the same field as the loader, so a cancel request can reach
			// it; onDestroy leaves it running while status is SAVING.
			loadTask = new Playlist.PlaylistLoader(pl);

			if (loadTask == null) return;

			try
			{
				loadTask.save(this, filename);
				// SAVED is stored before the broadcast, so a receiver calling readStatus on
				// PLAYLIST_SAVED already sees it.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
						"com.torlavo.kpopringtones.notificationskpopmobile.Audio230286.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(broadcastIntent);
			}
			catch (IOException e)
			{
				// Any write failure falls through to ERROR_SAVING below, and no PLAYLIST_SAVED
				// broadcast is sent.
				e.printStackTrace();
				failed = true;
			}
		}
		else
		{
			failed = true;
		}

		if (failed)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// No playlist id is sent here, only the filename.
			broadcastError(filename, null);
		}
	}

	/**
	 * Stores the status in the saved state.
	 * @param s status.
	 */
	private void setStatus(PlaylistStatus s)
	{
		// The field is read by broadcastError and onDestroy, while the stored copy serves the
		// static status checks.
		status = s;

		SharedPreferences prefs = getSharedPreferences(
				"com.torlavo.kpopringtones.notificationskpopmobile.Audio230286.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", s.name());
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows on this thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts the relevant error according to status.
	 * @param filename filename
	 * @param id playlist id
	 */
	private void broadcastError(String filename, String id)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.torlavo.kpopringtones.notificationskpopmobile.Audio230286.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the field, so callers must call setStatus with the error
		// status before calling this method.
		broadcastIntent.putExtra(
				"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS",
				status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra(
					"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
					filename);
		}

		if (id != null)
		{
			broadcastIntent.putExtra(
					"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID",
					id);
		}

		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Checks if is expanding
	 * @param ctx context
	 * @return true if expanding
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		// Only the stored status is consulted, so EXPANDING stays true until a later setStatus
		// call overwrites it.
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks if the playlist manager service is loading or expanding.
	 * @param ctx context.
	 * @return true if it is
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.LOADING)||
				(s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the manager service is saving or expanding.
	 * @param ctx context
	 * @return true if it is
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.SAVING)||
				(s == PlaylistStatus.EXPANDING);
	}

	
	public Audio230286_PlaylistManager()
	{
		// The name labels the worker thread that IntentService creates.
		super("Audio230286_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. A pending or running load is stopped by setting
		// its loader state directly.
		if((status != PlaylistStatus.SAVING)&&
			(loadTask != null)&&
			(loadTask.isPending()||loadTask.isRunning()))
		{
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if((expandTask != null)&&
				(expandTask.isPending()||expandTask.isRunning()))
		{
			expandTask.cancel();
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230286.PlaylistManager.action.LOAD"
					.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				String filename =
						intent.getStringExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
				// Without this extra, playlists older than one day are treated as stale; zero or a
				// negative value accepts any age.
				long maxAge =
						intent.getLongExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);

				if ((filename == null)||("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist pl = loadPlaylist(filename, maxAge);

				// Cancellation is checked after the load returns, so a cancel that arrives
				// mid-load discards the result even if a playlist was read.
				if (cancelled ||
						((loadTask != null)&& loadTask.isCancelled())||
								((expandTask != null)&&expandTask.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (pl != null)
					{
						if (pl != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.torlavo.kpopringtones.notificationskpopmobile.Audio230286.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on a successful load, before
							// the broadcast, so receivers of PLAYLIST_LOADED can fetch it through
							// getCurrentPlaylist.
							currentPlaylist = pl;
							broadcastIntent.putExtra(
									"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The STATUS extra carries whatever loadPlaylist stored, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
						// loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.torlavo.kpopringtones.notificationskpopmobile.Audio230286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(broadcastIntent);

					}
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230286.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				// Expansion starts from the current static playlist; with none set, the request
				// fails at once with ERROR_EXPANDING and no id.
				Playlist prevPl = currentPlaylist;
				String id = null;
				String filename = null;
				boolean saveAfter = false;

				if (prevPl != null)
				{
					id = prevPl.id;
					// All four array ids must be supplied, since the default of 0 is not a valid
					// resource id and getStringArray would throw.
					int fileResId =
							intent.getIntExtra(
									"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId =
							intent.getIntExtra(
									"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descsResId =
							intent.getIntExtra(
									"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int typesResId =
							intent.getIntExtra(
									"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);

					filename =
							intent.getStringExtra(
									"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");

					// SAVE_AFTER_EXPANDING is read only when the filename is not empty. A missing
					// filename still reaches it, and savePlaylist then rejects the null name with
					// ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfter =
								intent.getBooleanExtra(
										"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}

					// A cancel that arrived before expansion began ends the request here,
					// reporting the previous playlist's id.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, prevPl.id);
						return;
					}
					else if (prevPl != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							// The new expander takes the previous playlist's id and name;
							// description, category and author are copied onto it below.
							expandTask = new Playlist.PlaylistExpander(prevPl.id, prevPl.name);

							if (expandTask != null)
							{
								String[] files = res.getStringArray(fileResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(typesResId);
								expandTask.description = prevPl.description;
								expandTask.category = prevPl.category;
								expandTask.author = prevPl.author;
								pl =
										expandTask.expand(files,
												titles, descriptions, trackTypes).build();

							}
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
					return;
				}

				// The expander's cancel flag is checked after expand returns, so a cancel from
				// onStartCommand during expansion discards the built playlist.
				if ((expandTask != null)&&expandTask.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, id);
				}
				else if (pl != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					if (pl != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.torlavo.kpopringtones.notificationskpopmobile.Audio230286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast and
						// before any save, so a later SAVE request writes the expanded version.
						currentPlaylist = pl;
						broadcastIntent.putExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID",
								pl.id);
						sendBroadcast(broadcastIntent);
					}

					if (saveAfter)
					{
						// The save runs in this same worker call, moving status from EXPANDED
						// through SAVING to SAVED or ERROR_SAVING and sending its own broadcast
						// after PLAYLIST_EXPANDED.
						savePlaylist(pl, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, id);
				}
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230286.PlaylistManager.action.SAVE"
					.equals(action)) {
				// SAVE writes whatever playlist is current. That field is null until a load,
				// expand or setCurrentPlaylist call, and a null playlist yields ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME")
						);
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230286.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230286.PlaylistManager.action.CANCEL"
					.equals(action))
			{
				// onStartCommand runs on the main thread before IntentService queues the intent,
				// so these writes reach a load or expand already running on the worker thread
				// through the volatile fields.
				cancelled = true;
				
				if(loadTask != null)
				{
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expandTask != null)
				{
					expandTask.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the same tasks again if they are
				// still pending or running.
				stopSelf();
			}		
		}
		
		// The cancel intent is still passed on to IntentService for queuing.
		return super.onStartCommand(intent, flags, startId);
	}

}
