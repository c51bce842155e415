/*
 * Runs playlist load, expand and save requests as an IntentService, handling one intent at a time
 * on a worker thread. Each request moves a PlaylistStatus through its stages. setStatus mirrors
 * the status into shared preferences, so any component can poll it through the static is… helpers.
 * Each request ends with a broadcast carrying the filename, the playlist id or the status. The
 * last loaded or expanded playlist sits in a static field, so EXPAND and SAVE act on whatever an
 * earlier LOAD or EXPAND left there.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio230366_PlaylistManager extends IntentService
{
	public static final String ACTION_CANCEL = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.action.SAVE";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms (one day), which fits in int arithmetic; it applies when
	 * a LOAD intent has no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	public static final String BROADCAST_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Name of the shared-preferences file that holds the persisted status under
	 * SHARED_PREFS_STATUS.
	 */
	public static final String STATE_NAME = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager";
	public static final String SHARED_PREFS_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean
		cancelled;
	private volatile Playlist.PlaylistExpander
		playlistExpander;
	private volatile Playlist.PlaylistLoader
		playlistLoader;
	/**
	 * In-memory copy of the last status, used for EXTRA_STATUS in broadcasts and by onDestroy;
	 * setStatus keeps the persisted copy in step.
	 */
	private volatile PlaylistStatus
		status = PlaylistStatus.UNKNOWN;

	public
	Audio230366_PlaylistManager()
	{
		super( "Audio230366_PlaylistManager" );
	}

	static Playlist
	getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Opens the file to get its timestamp and reads the whole playlist only if it is fresh.
	 * Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age > maxAge gives STALE
	 * and null. A timestamp in the future (age < 0) is also stale, and maxAge <= 0 turns the age
	 * check off. Null also comes back for missing, failed or cancelled loads, each with its own
	 * status.
	 */
	private Playlist
	loadPlaylist( String filename, long maxAge )
	{
		Playlist returnPlaylist = null;

		// Kept in a field so onStartCommand and onDestroy can cancel this loader while it runs.
		if ( ( this.playlistLoader = new Playlist.PlaylistLoader() ) != null )
		{
			try
			{
				// Taken before open, so the time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				this.playlistLoader.open( this, filename );

				// If the loader was cancelled, the status stays LOADING, and if it failed, the
				// status is ERROR_LOADING; null is returned.
				if ( !this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed() )
				{
					long age = now - this.playlistLoader.timestamp;

					if ( maxAge > 0 && ( age < 0 || age > maxAge ) )
						setStatus( PlaylistStatus.STALE );
					else
					{
						returnPlaylist = this.playlistLoader.read( this );

						setStatus( PlaylistStatus.FRESH );
					}
				}
				else if ( this.playlistLoader.isFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException e )
			{
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();

				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return returnPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so callers outside this service instance
	 * can check it. Returns UNKNOWN when nothing has been written yet. valueOf throws if the
	 * stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus
	getStatus( ContextWrapper caller )
	{
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = caller.getSharedPreferences( STATE_NAME, MODE_PRIVATE );

		if ( preferences != null && preferences.contains( SHARED_PREFS_STATUS ) )
			returnStatus = PlaylistStatus.valueOf( preferences.getString( SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name() ) );

		return returnStatus;
	}

	static void
	setCurrentPlaylist( Playlist newPlaylist )
	{
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write. A write that throws leaves ok
	 * false. Both cases end in ERROR_SAVING and an error broadcast. Success goes SAVING, SAVED,
	 * then PLAYLIST_SAVED.
	 */
	private void
	savePlaylist( Playlist playlist, String filename )
	{
		boolean ok = false;

		if ( playlist != null && filename != null && !"".equals( filename ) )
		{
			// While the status is SAVING, onDestroy leaves the loader alone, so a write in
			// progress is not cancelled.
			setStatus( PlaylistStatus.SAVING );

			if ( ( this.playlistLoader = new Playlist.PlaylistLoader( playlist ) ) != null )
			{
				try
				{
					this.playlistLoader.save( this, filename );

					ok = true;

					setStatus( PlaylistStatus.SAVED );

					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( EXTRA_FILENAME, filename );

					sendBroadcast( broadcastIntent );
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
		}

		if ( !ok )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );

			broadcastError( filename, null );
		}
	}

	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that
	 * follows; receivers that call getStatus see it.
	 */
	private void
	setStatus( PlaylistStatus newStatus )
	{
		this.status = newStatus;
		SharedPreferences preferences = getSharedPreferences( STATE_NAME, MODE_PRIVATE );

		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();

			if ( editor != null )
			{
				editor.putString( SHARED_PREFS_STATUS, newStatus.name() );

				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the current status, so callers set the failure status first and
	 * receivers can tell which failure happened.
	 */
	private void
	broadcastError( String filename, String playlistId )
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction( BROADCAST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS, this.status.name() );

		if ( filename != null )
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );

		if ( playlistId != null )
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );

		sendBroadcast( broadcastIntent );
	}

	static boolean
	isExpanding( ContextWrapper caller )
	{
		return getStatus( caller ) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while a LOAD or EXPAND is in progress, judged from the persisted status.
	 */
	static boolean
	isLoadingOrExpanding( ContextWrapper caller )
	{
		PlaylistStatus status = getStatus( caller );

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean
	isSavingOrExpanding( ContextWrapper caller )
	{
		PlaylistStatus status = getStatus( caller );

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void
	onCreate()
	{
		super.onCreate();
	}

	/**
	 * Cancels an unfinished loader unless a save is underway, and always cancels an unfinished
	 * expander. The loader is stopped by setting its state field directly, the expander through
	 * cancel().
	 */
	@Override
	public void
	onDestroy()
	{
		if ( this.status != PlaylistStatus.SAVING )
		{
			if ( this.playlistLoader != null )
			{
				if ( this.playlistLoader.isPending() || this.playlistLoader.isRunning() )
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ( this.playlistExpander != null )
		{
			if ( this.playlistExpander.isPending() || this.playlistExpander.isRunning() )
				this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void
	onHandleIntent( Intent caller )
	{
		if ( caller != null )
		{
			final String action = caller.getAction();

			if ( ACTION_LOAD.equals( action ) )
			{
				// Set before reading the extras, so isLoadingOrExpanding is true for the whole
				// request.
				setStatus( PlaylistStatus.LOADING );

				String filename = caller.getStringExtra( EXTRA_FILENAME );
				long maxAge = caller.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );

				if ( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );

					broadcastError( filename, null );
				}
				else
				{
					Playlist playlist = loadPlaylist( filename, maxAge );

					// Checked before the null test because a cancelled load also returns null and
					// would otherwise be reported as NOT_LOADED. An expander left in the field by
					// an earlier EXPAND and then cancelled also counts.
					if ( this.cancelled || ( this.playlistLoader != null && this.playlistLoader.isCancelled() ) || ( this.playlistExpander != null && this.playlistExpander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );

						broadcastError( filename, null );
					}
					else if ( playlist == null )
					{
						// EXTRA_STATUS here is whatever loadPlaylist set: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						broadcastIntent.putExtra( EXTRA_STATUS, this.status.name() );
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );

						sendBroadcast( broadcastIntent );
					}
					else if ( playlist != null )
					{
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

						// Published before the broadcast is sent, so receivers can fetch it with
						// getCurrentPlaylist.
						currentPlaylist = playlist;

						broadcastIntent.putExtra( EXTRA_FILENAME, filename );

						sendBroadcast( broadcastIntent );
					}
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );

				Playlist basePlaylist = Audio230366_PlaylistManager.currentPlaylist;

				if ( basePlaylist != null )
				{
					String playlistId = basePlaylist.id;
					// All four extras must name string-array resources; a missing extra yields id
					// 0 for getStringArray.
					int filenamesResId = caller.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titlesResId = caller.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descriptionsResId = caller.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesResId = caller.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					String filename = caller.getStringExtra( EXTRA_FILENAME );
					// An empty filename turns off saving. A null filename still passes through,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals( filename ) ? false : caller.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					Playlist expandedPlaylist = null;

					// The cancel flag is checked before any resource work; return skips both the
					// expansion and the result broadcasts.
					if ( this.cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );

						broadcastError( null, basePlaylist.id );
						return;
					}
					else if ( basePlaylist != null )
					{
						Resources resources = getResources();

						if ( resources != null )
						{
							// Built fresh per request and stored in the field so a CANCEL can
							// reach it; id, name, category and description come from the base
							// playlist.
							this.playlistExpander = new Playlist.PlaylistExpander( basePlaylist.id, basePlaylist.name );

							if ( this.playlistExpander != null )
							{
								String[] filenames = resources.getStringArray( filenamesResId );
								String[] titles = resources.getStringArray( titlesResId );
								String[] descriptions = resources.getStringArray( descriptionsResId );
								String[] trackTypes = resources.getStringArray( trackTypesResId );

								this.playlistExpander.category = basePlaylist.category;
								this.playlistExpander.description = basePlaylist.description;

								expandedPlaylist = this.playlistExpander.expand( filenames, titles, descriptions, trackTypes ).build();
							}
						}
					}

					// Checked before the success branch because a cancelled expand may still
					// produce a playlist; it must not be published.
					if ( this.playlistExpander != null && this.playlistExpander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );

						broadcastError( null, playlistId );
					}
					else if ( expandedPlaylist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );

						if ( expandedPlaylist != null )
						{
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );

							// Replaces the base playlist before the broadcast, so a later SAVE
							// writes the expanded version.
							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );

							sendBroadcast( broadcastIntent );
						}

						// Runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
						// first, then PLAYLIST_SAVED or an error.
						if ( saveAfterExpanding )
							savePlaylist( expandedPlaylist, filename );
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );

						broadcastError( null, playlistId );
					}
				}
				else
				{
					// No playlist has been loaded or expanded yet in this process, so there is
					// nothing to expand and no id to report.
					setStatus( PlaylistStatus.ERROR_EXPANDING );

					broadcastError( null, null );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );

				// SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				String filename = caller.getStringExtra( EXTRA_FILENAME );

				savePlaylist( currentPlaylist, filename );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Intercepts CANCEL on the main thread while onHandleIntent may still be busy, so the running
	 * load or expand is flagged at once rather than after the queue drains. The cancelled flag is
	 * never cleared for this instance, so a LOAD or EXPAND still queued here is reported as
	 * cancelled.
	 */
	@Override
	public int
	onStartCommand( Intent caller, int flags, int startId )
	{
		if ( caller != null )
		{
			final String action = caller.getAction();

			if ( ACTION_CANCEL.equals( action ) )
			{
				this.cancelled = true;

				if ( this.playlistLoader != null )
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if ( this.playlistExpander != null )
					this.playlistExpander.cancel();

				stopSelf();
			}
		}

		// The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand( caller, flags, startId );
	}
}
