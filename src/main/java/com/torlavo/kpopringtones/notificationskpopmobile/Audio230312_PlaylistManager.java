/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. The working playlist lives
 * in the static currentPlaylist. A successful load or expand replaces it, and a later SAVE or
 * EXPAND acts on whatever it then holds. Each step records a PlaylistStatus both in the volatile
 * field and in private shared preferences, which the static is* queries read back from any
 * context. A CANCEL intent is caught in onStartCommand, before it is queued, and marks the running
 * loader or expander cancelled so the worker reports a cancellation instead of a result.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio230312_PlaylistManager extends IntentService
{
	/**
	 * Shared by every service instance and read by callers through getPlaylist. Only a successful
	 * load or expand, or setPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader   fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set by a CANCEL intent. It is checked after a load and before an expand.
	 */
	private volatile boolean                   cancelRequested;
	/**
	 * The last value given to setStatus. The error and not-loaded broadcasts put its name in their
	 * STATUS extra.
	 */
	private volatile PlaylistStatus            status = PlaylistStatus.UNKNOWN;

	public Audio230312_PlaylistManager()
	{
		super( "Audio230312_PlaylistManager" );
	}

	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the read succeeds, is not cancelled or failed, and passes the
	 * age check. A failed read stores ERROR_LOADING; a cancelled one leaves the status unchanged.
	 */
	private Playlist loadPlaylist( final String pszFilename, final long staleLimit )
	{
		Playlist playlist   = null;
		fileTask = new Playlist.PlaylistLoader();

		if ( fileTask != null ) {
			PlaylistStatus failStatus = PlaylistStatus.UNKNOWN;

			try {
				// Time is taken before opening, so the age compares the stored timestamp with the
				// moment the load began.
				final long now = System.currentTimeMillis();
				fileTask.open( this, pszFilename );

				// A cancelled read that has not failed leaves failStatus UNKNOWN. The caller then
				// finds fileTask cancelled and stores CANCELLED_LOADING.
				if ( fileTask.isCancelled() || fileTask.isFailed() ) {
					if ( fileTask.isFailed() ) {
						failStatus = PlaylistStatus.ERROR_LOADING;
					}
				}
				else {
					// With the default limit of 86400000 ms, a file stamped 90000000 ms ago is
					// STALE. A file stamped 1000 ms in the future gives an age of -1000 and is
					// also STALE.
					final long age = now - fileTask.timestamp;

					// a staleLimit of zero or less disables the age check
					if ( (staleLimit > 0) && ((age < 0) || (age > staleLimit)) ) {
						failStatus = PlaylistStatus.STALE;
					}
					else {
						playlist = fileTask.read( this );
						failStatus = PlaylistStatus.FRESH;
					}
				}
			}
			catch ( FileNotFoundException fnfe ) {
				// Caught before IOException because FileNotFoundException is its subclass, which
				// gives a missing file its own status.
				failStatus = PlaylistStatus.NOT_FOUND;
			}
			catch ( IOException ioe ) {
				ioe.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}

			// UNKNOWN here means there is nothing to record, so the LOADING status set by
			// onHandleIntent stays.
			if ( failStatus != PlaylistStatus.UNKNOWN ) {
				setStatus( failStatus );
			}
		}
		return (playlist);
	}

	/**
	 * Reads the value persisted by setStatus, so it works from any context even when no service
	 * instance is alive. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus( final ContextWrapper contextWrapper )
	{
		PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences status = contextWrapper.getSharedPreferences( "com.torlavo.kpopringtones.notificationskpopmobile.Audio230312.PlaylistManager", Context.MODE_PRIVATE );

		if ( (status != null) && status.contains( "STATUS" ) ) {
			final String statusName = status.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
			lastStatus = PlaylistStatus.valueOf( statusName );
		}
		return (lastStatus);
	}

	static void setPlaylist( final Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * Broadcasts PLAYLIST_SAVED with the filename on success. When the playlist is null, the
	 * filename is null or empty, or save throws, it stores ERROR_SAVING and sends the error
	 * broadcast instead.
	 */
	private void savePlaylist( final Playlist playlist, final String pszFilename )
	{
		boolean playlistSaved = false;

		if ( playlist != null ) {
			if ( (pszFilename != null) && !"".equals( pszFilename ) ) {
				setStatus( PlaylistStatus.SAVING );

				// Replacing fileTask lets CANCEL reach the save task. onDestroy leaves it alone
				// while the status is SAVING.
				fileTask = new Playlist.PlaylistLoader( playlist );

				if ( fileTask == null ) {
					return;
				}

				try {
					fileTask.save( this, pszFilename );
					playlistSaved = true;
				}
				catch ( IOException ioe ) {
					ioe.printStackTrace();
				}
			}
		}

		if ( playlistSaved ) {
			setStatus( PlaylistStatus.SAVED );
			final Intent intent = new Intent();
			intent.setAction( "com.torlavo.kpopringtones.notificationskpopmobile.Audio230312.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", pszFilename );
			sendBroadcast( intent );
		}
		else {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( pszFilename, null );
		}
	}

	/**
	 * Commits synchronously, so a status query made right afterwards sees the new value. The
	 * preference file name must match the one getStatus reads.
	 */
	private void setStatus( final PlaylistStatus currentStatus )
	{
		status = currentStatus;
		final SharedPreferences prefs = getSharedPreferences( "com.torlavo.kpopringtones.notificationskpopmobile.Audio230312.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null ) {
			final SharedPreferences.Editor statusEditor = prefs.edit();

			if ( statusEditor != null ) {
				statusEditor.putString( "STATUS", currentStatus.name() );
				statusEditor.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which step failed. Filename and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError( final String pszFilename, final String pszPlaylistId )
	{
		final Intent intent = new Intent();
		intent.setAction( "com.torlavo.kpopringtones.notificationskpopmobile.Audio230312.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name() );

		if ( pszFilename != null ) {
			intent.putExtra( "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", pszFilename );
		}

		if ( pszPlaylistId != null ) {
			intent.putExtra( "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", pszPlaylistId );
		}
		sendBroadcast( intent );
	}

	static boolean isExpanding( final ContextWrapper contextWrapper )
	{
		return (getStatus( contextWrapper ) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Both isLoading and isSaving also return true while EXPANDING, as well as for their own
	 * status.
	 */
	static boolean isLoading( final ContextWrapper contextWrapper )
	{
		PlaylistStatus localStatus = getStatus( contextWrapper );
		return ((localStatus == PlaylistStatus.LOADING) || (localStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving( final ContextWrapper contextWrapper )
	{
		PlaylistStatus localStatus = getStatus( contextWrapper );
		return ((localStatus == PlaylistStatus.SAVING) || (localStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left running so the write can finish. Any
		// running or pending load or expand is marked cancelled.
		if ( status != PlaylistStatus.SAVING ) {
			if ( fileTask != null ) {
				if ( fileTask.isRunning() || fileTask.isPending() ) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if ( expandTask != null ) {
			if ( expandTask.isRunning() || expandTask.isPending() ) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( final Intent intent )
	{
		if ( intent != null ) {
			final String action = intent.getAction();

			// LOAD reads the file named in the FILENAME extra, using MAX_AGE_MILLISECS as the age
			// limit; the default of 86400000 ms is one day.
			if ( "com.torlavo.kpopringtones.notificationskpopmobile.Audio230312.PlaylistManager.action.LOAD".equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				String filename;
				filename = intent.getStringExtra( "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME" );
				long staleLimit = intent.getLongExtra( "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );

				// A missing or empty filename fails at once, without creating a loader.
				if ( ((filename == null) || "".equals( filename )) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else {
					final Playlist loadedPlaylist = loadPlaylist( filename, staleLimit );

					// Cancellation is checked first, so a playlist read before the cancel arrived
					// is dropped rather than published; an expander cancelled earlier also counts
					// here.
					if ( cancelRequested || ((fileTask != null) && fileTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled()) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( loadedPlaylist != null ) {
// success
						if ( loadedPlaylist != null ) {
							final Intent loadedPlaylistIntent = new Intent();
							loadedPlaylistIntent.setAction( "com.torlavo.kpopringtones.notificationskpopmobile.Audio230312.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							loadedPlaylistIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Set before the broadcast so receivers that call getPlaylist see the
							// new playlist.
							currentPlaylist = loadedPlaylist;
							loadedPlaylistIntent.putExtra( "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename );
							sendBroadcast( loadedPlaylistIntent );
						}
					}
					else {
// failure
						final Intent loadingErrorIntent = new Intent();
						loadingErrorIntent.setAction( "com.torlavo.kpopringtones.notificationskpopmobile.Audio230312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						loadingErrorIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Carries whatever loadPlaylist stored, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						loadingErrorIntent.putExtra( "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name() );
						loadingErrorIntent.putExtra( "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename );
						sendBroadcast( loadingErrorIntent );
					}
				}
			}
			else if ( "com.torlavo.kpopringtones.notificationskpopmobile.Audio230312.PlaylistManager.action.EXPAND".equals( action ) ) {
				// EXPAND builds a fuller playlist from four string-array resources named by id
				// extras, keeping the current playlist's id, name, description and category.
				Playlist expandedPlaylist = null;
				setStatus( PlaylistStatus.EXPANDING );
				// Read once into a local, so a setPlaylist from another thread during the expand
				// does not change which playlist is used.
				final Playlist playlistToBeExpanded = currentPlaylist;
				final String pszPlaylistId = (playlistToBeExpanded != null) ? playlistToBeExpanded.id : null;

				if ( playlistToBeExpanded != null ) {
					final int filesResId        = intent.getIntExtra ( "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",        0 );
					final int titlesResId       = intent.getIntExtra ( "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",       0 );
					final int descriptionsResId = intent.getIntExtra ( "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int trackTypesResId   = intent.getIntExtra ( "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",  0 );
					final String filename = intent.getStringExtra( "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME" );
					// A save follows only when it is requested and the filename is not empty. A
					// null filename still passes here, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (("".equals( filename ) ? false : intent.getBooleanExtra( "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false )));

				    // A cancel that arrived before expansion starts returns without building
				    // anything.
				    if ( cancelRequested ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistToBeExpanded.id );
						return;
					}
                    else
				    if ( playlistToBeExpanded != null ) {
						final Resources resources = getResources();
						if ( resources != null ) {
							expandTask = new Playlist.PlaylistExpander( playlistToBeExpanded.id, playlistToBeExpanded.name );
							if ( expandTask != null ) {
								expandTask.description          = playlistToBeExpanded.description;
								expandTask.category             = playlistToBeExpanded.category;
								// Each resource id is 0 when its extra is absent. The arrays are
								// passed in the order files, titles, descriptions, track types.
								expandedPlaylist = expandTask.expand(
								  resources.getStringArray( filesResId        ),
								  resources.getStringArray( titlesResId       ),
								  resources.getStringArray( descriptionsResId ),
								  resources.getStringArray( trackTypesResId   ) ).build();
							}
						}
					}

					// A cancel during expansion wins over a built playlist, which is then
					// discarded.
					if ( (expandTask != null) && expandTask.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, pszPlaylistId );
					}
					else if ( expandedPlaylist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						if ( expandedPlaylist != null ) {
							final Intent expandedPlaylistIntent = new Intent();
							expandedPlaylistIntent.setAction( "com.torlavo.kpopringtones.notificationskpopmobile.Audio230312.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							expandedPlaylistIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Published before any save, so a failed save still leaves the
							// expanded playlist current.
							currentPlaylist = expandedPlaylist;
							expandedPlaylistIntent.putExtra( "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
							sendBroadcast( expandedPlaylistIntent );
						}

						if ( saveAfterExpanding ) {
							savePlaylist( expandedPlaylist, filename );
						}
					}
					else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, pszPlaylistId );
					}
				}
				else {
					// There is no current playlist, so neither a filename nor an id is reported.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( "com.torlavo.kpopringtones.notificationskpopmobile.Audio230312.PlaylistManager.action.SAVE".equals( action ) ) {
				// SAVE writes whatever currentPlaylist holds at this moment.
				setStatus( PlaylistStatus.SAVING );
				String filename = intent.getStringExtra( "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME" );
				savePlaylist( currentPlaylist, filename );
			}
			else if ( "com.torlavo.kpopringtones.notificationskpopmobile.Audio230312.PlaylistManager.action.CANCEL".equals( action ) ) {
			}
		}
	}

	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId )
	{
		if ( intent != null ) {
			final String action = intent.getAction();

			// Handled here on the main thread because onHandleIntent would only see CANCEL after
			// the running job returned; stopSelf then ends the service.
			if ( "com.torlavo.kpopringtones.notificationskpopmobile.Audio230312.PlaylistManager.action.CANCEL".equals( action ) ) {
				cancelRequested = true;

				if ( fileTask != null ) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if ( expandTask != null ) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// Passing every intent to super is what queues it for onHandleIntent, CANCEL included.
		return (super.onStartCommand( intent, flags, startId ));
	}
}
