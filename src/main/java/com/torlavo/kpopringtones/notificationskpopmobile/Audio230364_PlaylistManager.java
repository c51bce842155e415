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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio230364_PlaylistManager extends IntentService {

	/**
	 * Name for preferences file for app.
	 */
	public static final String NAME = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230364.PlaylistManager";
	/**
	 * Status of current playlist.
	 */
	public static final String STATUS = "STATUS";
	/**
	 * Current playlist, loaded or expanded by onHandleIntent.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * CANCEL is listed with the others but is acted on in onStartCommand, which runs when the
	 * intent arrives, so it can reach a job still running in onHandleIntent.
	 */
	public static final String ACTION_LOAD = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230364.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230364.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230364.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230364.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys shared by the actions and the result broadcasts.
	 */
	public static final String FILENAME              = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
	public static final String STATUS_MESSAGE        = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";
	/**
	 * The max age of resource before it is considered stale (in milliseconds).
	 */
	public static final String MAX_AGE_MILLISECS     = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** The default age (24 hours). */
	private static final long defaultMaxAge = 86400000;

	// Parameters for when loading resources (StringArrays)
	public static final String FILES_RES_ID          = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * String array resource ids used by EXPAND; all four are read, and 0 is not a valid resource
	 * id.
	 */
	public static final String TITLES_RES_ID         = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID   = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String PLAYLIST_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";
	/** Save expanded playlist. */
	public static final String SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast events
	/** Name of broadcast events. */
	public static final String BROADCAST_ERROR            = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230364.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED  = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230364.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230364.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED   = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230364.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile
	PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on each request and kept in a field so the main thread can cancel the job in
	 * progress.
	 */
	private volatile
	Playlist.PlaylistLoader loader;
	private volatile
	Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared, so every later LOAD or EXPAND on this instance reports
	 * cancellation.
	 */
	private volatile
	boolean cancelled;

	/**
	 * Create a new PlaylistManager instance.
	 */
	public Audio230364_PlaylistManager() {
		super("Audio230364_PlaylistManager");
	}

	/** Return the current playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Return the status saved into the preferences.
	 *
	 * @param context Application or activity.
	 * @return The saved status, or UNKNOWN if none was saved.
	 */
	static PlaylistStatus readStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// This must be the same file updateStatus writes so static readers see the service's
		// status.
		SharedPreferences sp = context.getSharedPreferences( NAME, Context.MODE_PRIVATE );

		if ( sp != null && sp.contains( STATUS ) ) {
			// Stored values come only from name() in updateStatus; renaming an enum constant makes
			// valueOf throw on an older stored value.
			status = PlaylistStatus.valueOf(
				sp.getString( STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}

		return status;
	}

	/**
	 * Set the current playlist to the specified object.
	 *
	 * @param playlist The new current playlist.
	 */
	static void setCurrentPlaylist( Playlist playlist ) {
		Audio230364_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Save a playlist.
	 *
	 * @param playlist Playlist to save.
	 * @param fileName Name of file to save.
	 */
	private void savePlaylist( Playlist playlist, String fileName ) {
		// Null playlist, null name or empty name writes nothing and reports ERROR_SAVING.
		if ( playlist == null || fileName == null || "".equals( fileName ) ) {
			updateStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( fileName, null );
			return;
		} // end if

		updateStatus( PlaylistStatus.SAVING );

		loader = new Playlist.PlaylistLoader( playlist );

		if ( loader == null )
			return;

		try {
			loader.save( this, fileName );

			// SAVED is stored before the broadcast so a receiver calling readStatus already sees
			// it.
			updateStatus( PlaylistStatus.SAVED );

			Intent resultIntent = new Intent();
			resultIntent.setAction( Audio230364_PlaylistManager.BROADCAST_PLAYLIST_SAVED );
			resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
			resultIntent.putExtra( FILENAME, fileName );
			sendBroadcast( resultIntent );
		} catch ( IOException e ) {
			e.printStackTrace();
			updateStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( fileName, null );
		} // end try .. catch
	}

	/**
	 * Update the playlist status.
	 *
	 * @param status New status to set.
	 */
	private void updateStatus( PlaylistStatus status ) {
		// The field feeds STATUS_MESSAGE in broadcasts; the preference feeds the static isLoading,
		// isSaving and isExpanding.
		this.status = status;

		SharedPreferences sp = getSharedPreferences( NAME, Context.MODE_PRIVATE );

		if ( sp == null )
			return;

		SharedPreferences.Editor editor = sp.edit();

		if ( editor == null )
			return;

		editor.putString( STATUS, status.name() );
		// commit is synchronous, so the stored status is in place before any broadcast that
		// follows.
		editor.commit();
	}

	/**
	 * Broadcast an error using the specified file name and/or playlist ID.
	 *
	 * @param fileName   The filename (optional).
	 * @param playlistId The playlist ID (optional).
	 */
	private void broadcastError( String fileName, String playlistId ) {
		Intent resultIntent = new Intent();
		resultIntent.setAction( Audio230364_PlaylistManager.BROADCAST_ERROR );
		resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Carries whatever status was last set, so callers run updateStatus before broadcastError.
		resultIntent.putExtra( STATUS_MESSAGE, status.name() );

		if ( fileName != null )
			resultIntent.putExtra( FILENAME, fileName );

		if ( playlistId != null )
			resultIntent.putExtra( PLAYLIST_ID, playlistId );

		sendBroadcast( resultIntent );
	}

	/**
	 * Return true if a playlist is being expanded.
	 *
	 * @param context Application or activity.
	 * @return true if a playlist is being expanded.
	 */
	static boolean isExpanding( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return ( status == PlaylistStatus.EXPANDING );
	}

	/**
	 * Return true if a playlist is being loaded.
	 *
	 * @param context Application or activity.
	 * @return true if a playlist is being loaded.
	 */
	static boolean isLoading( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		// EXPANDING counts as loading.
		return ( status == PlaylistStatus.LOADING ||
				 status == PlaylistStatus.EXPANDING );
	}

	/**
	 * Return true if a playlist is being saved.
	 *
	 * @param context Application or activity.
	 * @return true if a playlist is being saved.
	 */
	static boolean isSaving( ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		// EXPANDING also counts as saving, since an expand may end in a save.
		return ( status == PlaylistStatus.SAVING ||
				 status == PlaylistStatus.EXPANDING );
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader in use for a save is left alone; only a pending or running load is marked
		// cancelled.
		if ( status != PlaylistStatus.SAVING && loader != null &&
			 ( loader.isPending() || loader.isRunning() ) )
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if ( expander != null &&
			 ( expander.isPending() || expander.isRunning() ) )
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent == null )
			return;

		final String action = intent.getAction();
		String fileName;

		if ( Audio230364_PlaylistManager.ACTION_LOAD.equals( action ) ) {
			updateStatus( PlaylistStatus.LOADING );

			fileName = intent.getStringExtra( FILENAME );
			// Defaults to 24 hours; 0 or a negative value turns the staleness check off.
			long maxAge = intent.getLongExtra( MAX_AGE_MILLISECS, defaultMaxAge );

			if ( fileName == null || "".equals( fileName ) ) {
				updateStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( fileName, null );
				return;
			} // end if

			Playlist playlist = loadPlaylist( fileName, maxAge );

			// Checked after loading, so a cancelled load reports CANCELLED_LOADING and leaves
			// currentPlaylist unchanged even if a playlist came back.
			if ( cancelled || ( loader != null && loader.isCancelled() ) ||
															( expander != null && expander.isCancelled() ) ) {
				updateStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( fileName, null );
				return;
			} // end if

			// The status here is the one loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
			if ( playlist == null ) {
				Intent resultIntent = new Intent();
				resultIntent.setAction( Audio230364_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED );
				resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
				resultIntent.putExtra( STATUS_MESSAGE, status.name() );
				resultIntent.putExtra( FILENAME, fileName );
				sendBroadcast( resultIntent );
				return;
			} // end if

			if ( playlist != null ) {
				Intent resultIntent = new Intent();
				resultIntent.setAction( Audio230364_PlaylistManager.BROADCAST_PLAYLIST_LOADED );
				resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
				// Set before sending so a receiver calling getCurrentPlaylist gets the new
				// playlist.
				currentPlaylist = playlist;
				resultIntent.putExtra( FILENAME, fileName );
				sendBroadcast( resultIntent );
			} // end if
		} else if ( Audio230364_PlaylistManager.ACTION_EXPAND.equals( action ) ) {
			updateStatus( PlaylistStatus.EXPANDING );

			// EXPAND works on the playlist kept by an earlier LOAD or EXPAND.
			Playlist playlist = currentPlaylist;

			if ( playlist == null ) {
				updateStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			} // end if

			// Kept apart because playlist may be set to null below, and error broadcasts still
			// need the id.
			String playlistId = playlist.id;
			int filesResId = intent.getIntExtra( FILES_RES_ID, 0 );
			int titlesResId = intent.getIntExtra( TITLES_RES_ID, 0 );
			int descriptionsResId = intent.getIntExtra( DESCRIPTIONS_RES_ID, 0 );
			int trackTypesResId = intent.getIntExtra( TRACK_TYPES_RES_ID, 0 );
			fileName = intent.getStringExtra( FILENAME );
			// An empty FILENAME turns saving off; a missing one reaches savePlaylist, which
			// reports ERROR_SAVING.
			final boolean savePlaylistAfterExpanding = ( !"".equals( fileName ) &&
														 intent.getBooleanExtra( SAVE_AFTER_EXPANDING, false ) );

			if ( cancelled ) {
				updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlist.id );
				playlist = null;
				return;
			} else if ( playlist != null ) {
				Resources resources = getResources();

				if ( resources != null ) {
					expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );

					if ( expander != null ) {
						String[] files        = resources.getStringArray( filesResId );
						String[] titles       = resources.getStringArray( titlesResId );
						String[] descriptions = resources.getStringArray( descriptionsResId );
						String[] trackTypes   = resources.getStringArray( trackTypesResId );
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.category = playlist.category;
						// The four arrays are passed in the same order; header fields are copied
						// onto the expander first so the built playlist keeps them.
						playlist = expander.expand( files, titles, descriptions, trackTypes ).build();
					} else {
						playlist = null;
					} // end if .. else
				} else {
					playlist = null;
				} // end if .. else
			} // end if .. else

			// The expander may be cancelled from onStartCommand while expand runs, so this is
			// checked after building.
			if ( ( expander != null && expander.isCancelled() ) ) {
				updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlistId );
				return;
			} // end if

			if ( playlist != null ) {
				updateStatus( PlaylistStatus.EXPANDED );

				if ( playlist != null ) {
					Intent resultIntent = new Intent();
					resultIntent.setAction( Audio230364_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED );
					resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
					currentPlaylist = playlist;
					resultIntent.putExtra( PLAYLIST_ID, playlist.id );
					sendBroadcast( resultIntent );
				} // end if

				// Saving follows the EXPANDED broadcast, so receivers get EXPANDED before
				// PLAYLIST_SAVED or the save error.
				if ( savePlaylistAfterExpanding )
					savePlaylist( playlist, fileName );
			} else {
				updateStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, playlistId );
			} // end if .. else
		} else if ( Audio230364_PlaylistManager.ACTION_SAVE.equals( action ) ) {
			updateStatus( PlaylistStatus.SAVING );
			savePlaylist( currentPlaylist, intent.getStringExtra( FILENAME ) );
		} else if ( Audio230364_PlaylistManager.ACTION_CANCEL.equals( action ) ) {
			// Cancelling is handled in onStartCommand
		} //end if .. else
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// CANCEL flags the running loader and expander; the intent is still passed on to super,
		// and onHandleIntent ignores it.
		if ( intent != null && Audio230364_PlaylistManager.ACTION_CANCEL.equals( intent.getAction() ) ) {
			cancelled = true;

			if ( loader != null )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if ( expander != null )
				expander.cancel();

			stopSelf();
		} // end if

		return super.onStartCommand( intent, flags, startId );
	}

	/**
	 * Load a playlist.
	 *
	 * @param fileName Name of file to load.
	 * @param maxAge The max age of resource (in milliseconds).
	 * @return Playlist loaded, or null.
	 */
	private Playlist loadPlaylist( String fileName, long maxAge ) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if ( loader == null )
			return playlist;

		try {
			// Taken before loading, so time spent loading does not add to the age.
			long now = System.currentTimeMillis();
			loader.open( this, fileName );

			// Returns null; a failed load that was not cancelled is reported as ERROR_LOADING.
			if ( loader.isCancelled() || loader.isFailed() ) {
				if ( !loader.isCancelled() )
					updateStatus( PlaylistStatus.ERROR_LOADING );
				return playlist;
			} // end if

			// With the default of 86,400,000 ms, a file updated 25 hours ago has an age of
			// 90,000,000 and is stale; a future timestamp gives a negative age and is stale too.
			long age = now - loader.timestamp;

			// Only return a playlist if it is not stale:

			if ( maxAge > 0 && ( age < 0 || age > maxAge ) ) {
				updateStatus( PlaylistStatus.STALE );
				return playlist;
			} // end if

			playlist = loader.read( this );
			updateStatus( PlaylistStatus.FRESH );
		} catch ( FileNotFoundException e ) {
			// A missing file is expected and is not logged.
			updateStatus( PlaylistStatus.NOT_FOUND );
		} catch ( IOException e ) {
			e.printStackTrace();
			updateStatus( PlaylistStatus.ERROR_LOADING );
		} // end try .. catch

		return playlist;
	}
}
