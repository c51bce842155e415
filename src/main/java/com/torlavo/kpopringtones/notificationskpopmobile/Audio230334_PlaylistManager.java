/*
 * Runs playlist work off the main thread as an IntentService: LOAD reads a saved playlist file and
 * checks its age, EXPAND builds full track details for the current playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records its progress
 * through setStatus, which keeps it in a volatile field and also commits it to shared preferences,
 * so the static isLoading, isSaving and isExpanding checks can read it from any ContextWrapper.
 * Results go out as broadcasts, and a loaded or expanded playlist is kept in a static field that
 * callers read with getCurrentPlaylist. A CANCEL intent is acted on in onStartCommand, before it
 * is queued, by flagging the running loader or expander and stopping the service.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio230334_PlaylistManager extends IntentService {
	
	/**
	 * Set by a CANCEL intent in onStartCommand; volatile because that runs on a different thread
	 * from onHandleIntent, which reads it.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Last status passed to setStatus; broadcastError and the not-loaded broadcast send its name,
	 * so each path must call setStatus before it broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields so onStartCommand and onDestroy can cancel the work in progress; each LOAD or
	 * SAVE replaces the loader and each EXPAND replaces the expander.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it is shared by every instance; LOAD and EXPAND replace it only on success, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist currentPlaylist) { Audio230334_PlaylistManager.currentPlaylist = currentPlaylist; }

    /**
     * Reads the status persisted by setStatus, so it answers from outside the service and after
     * the service is gone; UNKNOWN comes back when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences pref = contextWrapper.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
    }
    
    /**
     * EXPANDING counts as both saving and loading, so while an expand runs isSaving and isLoading
     * both return true.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	
    	return  (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	
    	return  (status == PlaylistStatus.LOADING) ||
    					(status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	
    	return  (status == PlaylistStatus.EXPANDING);
    }

    /**
     * commit writes synchronously, so getStatus sees the new value before any broadcast that
     * follows goes out.
     */
    private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences pref = getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The name given to super names the IntentService worker thread.
	 */
	public Audio230334_PlaylistManager() {
        super("Audio230334_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.action.LOAD".equals(action)) {
            	// A playlist needs to be loaded.
            	setStatus(PlaylistStatus.LOADING);
                
            	String filename = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
                // The default is 24 * 3600 * 1000 = 86,400,000 ms; a value of zero or less turns
                // the age check in loadPlaylist off.
                long maxAge = intent.getLongExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 3600 * 1000));		// default to 24 hours
                
                if (filename != null && !("".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
        	        
        	        // Cancellation is checked after loading, so a load cancelled midway reports
        	        // CANCELLED_LOADING even if a playlist came back.
        	        if (cancelled || 
        	        		(playlistLoader != null && playlistLoader.isCancelled()) ||
        	        		(playlistExpander != null && playlistExpander.isCancelled())) {
        				// we were cancelled.  Stop all processing.
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        			} else {
        				if (playlist != null) {
					        if (playlist != null) {
					        	// We successfully loaded a playlist.  Notify the caller.
					        	
					        	Intent broadcastIntent = new Intent();
					    		
					    	    broadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.broadcast.PLAYLIST_LOADED");
					    	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	    
        						// The playlist becomes current before the broadcast is sent, so
        						// receivers can fetch it with getCurrentPlaylist at once.
        						setCurrentPlaylist(playlist);
					    	    
					    	    // put the filename in the return intent
					    	    broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
	
					    	    sendBroadcast(broadcastIntent);
					        }
				        } else {
							// We didn't successfully load a playlist.  Notify the caller.
							
        					Intent broadcastIntent = new Intent();
  	        	  	    	
							broadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind: NOT_FOUND, STALE or
							// ERROR_LOADING.
							broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(broadcastIntent);
				        }
        			}
                } else {
                	// Filename parameter is missing!
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	// filename is null or empty here; broadcastError leaves a null filename out
                	// but sends an empty one.
                	broadcastError(filename, null);
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.action.EXPAND".equals(action)) {
            	// A current Playlist needs to be expanded, i.e. details for all tracks must be loaded
            	//	from resource ids.  Optionally saves Playlist if it expands successfully.
            	setStatus(PlaylistStatus.EXPANDING);
            			
    			Playlist playlist = null;
				Playlist currentPlaylist = Audio230334_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
				
					// Kept so the error broadcasts below still carry the id of the playlist that
					// was being expanded.
					String currentPlaylistId = currentPlaylist.id;
					
					// A missing extra leaves 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename still passes here and
					// becomes ERROR_SAVING inside savePlaylist.
					boolean doSave = !("".equals(filename)) && 
										intent.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						// We were cancelled.  Return the current playlist id so the caller can make sure it matches
						//	the current playlist id before doing anything with the playlist.

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, currentPlaylist.id);
						return;

					} else {
						Resources resources = getResources();

						if (currentPlaylist != null && resources != null) {
							// A new expander is built for each EXPAND and kept in the field so
							// onStartCommand and onDestroy can cancel it while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

							if (playlistExpander != null) {
								String[] filesAry = resources.getStringArray(filesResId);
								String[] titlesAry = resources.getStringArray(titlesResId);
								String[] descriptionsAry = resources.getStringArray(descriptionsResId);
								String[] trackTypesAry = resources.getStringArray(trackTypesResId);

								playlist = playlistExpander.expand(filesAry, titlesAry, descriptionsAry, trackTypesAry).build();
							}
						}
					}
							
					// A cancel that arrives while expand runs is seen here before the result is
					// checked, so a cancelled expand never replaces the current playlist.
					if (playlistExpander != null &&	playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
				        if (playlist != null) {
							Intent broadcastIntent = new Intent();
				    		
							broadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	    
	    					setCurrentPlaylist(playlist);
							
							// put the playlist id in the return intent
							broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	
							sendBroadcast(broadcastIntent);
				        }

						// The save runs after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or an ERROR
						// carrying ERROR_SAVING.
						if (doSave) {
							savePlaylist(playlist, filename);
						}
				    
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// There is no current playlist, so the error carries neither a filename nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.action.SAVE".equals(action)) {
            	// The current Playlist should be saved.
            	setStatus(PlaylistStatus.SAVING);
            	
            	// A null current playlist or a missing filename ends in ERROR_SAVING inside
            	// savePlaylist.
            	savePlaylist(  Audio230334_PlaylistManager.getCurrentPlaylist(), 
            						intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME"));
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.action.CANCEL".equals(action)) {
            	// A load or expand request was cancelled.
            	// We don't need to do anything here.  
            }
        }
    }
    
    /**
     * Writes the playlist through a PlaylistLoader that wraps it and announces PLAYLIST_SAVED, or
     * broadcasts ERROR with ERROR_SAVING when there is no playlist, no filename, or the write
     * throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
    		// Nothing to save, or no filename to save it to.
        	
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
        } else {
        	setStatus(PlaylistStatus.SAVING);
        	
        	// Set playlistLoader to the one that'll also do the saving.
        	playlistLoader = new Playlist.PlaylistLoader(playlist);
			
        	if (playlistLoader == null) {
        		// shouldn't happen - Just return, do nothing..
			} else {
				try {
					playlistLoader.save(	this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					// notify listeners that the file has been saved.
			        Intent intent = new Intent();
			        
			        intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.broadcast.PLAYLIST_SAVED");
			        intent.addCategory(Intent.CATEGORY_DEFAULT);
			        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
			        
			        sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}						        	
			}
		}            	
    }
    
    /**
     * Returns the playlist only when it opened without failure or cancel and is young enough;
     * otherwise it returns null and leaves the reason in status as STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled open sets no status, so status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
    	
        playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Age is measured from before the open, so the time spent opening does not count
				// against maxAge.
				long startThisLoad = System.currentTimeMillis();

				playlistLoader.open(this, filename);
				
				if (!(playlistLoader.isCancelled()) &&
						!(playlistLoader.isFailed())) {
					// Successfully loaded.
					long ageProcessedMillis = startThisLoad - playlistLoader.timestamp;
					if ((maxAge <= 0)
							|| (ageProcessedMillis >= 0
									&& ageProcessedMillis <= maxAge)) {
					    // Only the fresh case reads the contents; a stale file is opened but never
					    // read.
					    playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// It was too old, so it is not returned.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// The file wasn't found.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
    }
    
    /**
     * Every failure uses this one ERROR action, told apart by the STATUS extra, so setStatus must
     * run first; a null filename or id leaves that extra out.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
		Intent intent = new Intent();
  	    
		intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
		
    	if (filename != null) {
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
		}
    	
    	if (currentPlaylistId != null) {
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
    	}
		
		sendBroadcast(intent);
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL can reach the work that
	 * onHandleIntent is running now; the intent still goes on to super and is later handled as a
	 * no-op there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
            	
            	if (playlistLoader != null) {
            		// The loader is cancelled by setting its state, while the expander is
            		// cancelled through cancel().
            		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
                if (playlistExpander != null) {
                    playlistExpander.cancel();
				}
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public void onCreate() {
    	super.onCreate();
	}
	
	/**
	 * A loader used for SAVING is left alone so a save in progress finishes; any other pending or
	 * running loader, and any pending or running expander, is cancelled.
	 */
	@Override
	public void onDestroy() {
        if (
				status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
}
