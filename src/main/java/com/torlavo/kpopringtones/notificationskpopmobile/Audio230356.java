/*
 * Shows a list of audio tracks, plays them through a bound background audio service, and lets the
 * user set a track as ringtone, notification or alarm sound, share it, or view its details. The
 * playlist is either built at once from resource arrays or loaded and expanded by a playlist
 * manager service, whose result arrives by broadcast and is passed both to the list adapter and to
 * the audio service. onStart binds the audio and cache services and registers three receivers, and
 * onStop releases all of them, so the service fields may be null at any moment in between.
 * Playback changes flow back as broadcasts that drive the seek bar, the time labels, the
 * play/pause buttons and a blinking time label while paused. Shuffle and repeat modes are stored
 * in shared preferences and copied into both the local playlist and the service's playlist.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio230356 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so every instance of this screen shares one checker; it is consulted only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * The track whose details are being fetched while progress dialog 3 is up. It is written to
	 * the saved state under "GettingTrackInfo", so a recreated activity can tell a request was
	 * under way. showTrackInfo and the progress dialog's cancel listener set it back to null.
	 */
	AudioItem pendingItem;
	/**
	 * Together with pendingTrackIndex, holds a ringtone request across the permission dialogs and
	 * the system settings screen: the value is the context menu group (1 ringtone, 2 notification,
	 * 3 alarm) and -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Compared with a live item's URI in isHtmlChanged; when they are equal, dialog 3 shows empty
	 * details instead of starting another metadata fetch. It is saved and restored under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	private static boolean sFlag = true;

	/**
	 * Also used to save and restore the list's scroll position through getPreferences.
	 */
	protected LinearLayoutManager layoutManager;

	protected RecyclerView recyclerView;
	/**
	 * True only when onCreate ran without saved state. Whichever of onServiceConnected or
	 * refreshPlaylistView first sees both a playlist and a bound service may start track 0 and
	 * then clears it, so playback starts at most once per fresh launch.
	 */
	private boolean initialLoad;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; binding is asynchronous,
	 * so nearly every use is guarded by a null check.
	 */
	private AudioService audioService;
	private int toolbarColor;

	/**
	 * Background pass that brings the cache service's records in line with the files on disk and
	 * with what the audio service is actually playing. It returns a Boolean that is true when any
	 * record changed, and onPostExecute then redraws the list. owner must be assigned before
	 * execute(), because doInBackground dereferences it at once.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio230356 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needMessage = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Both preferences are read once per run, so a change made during the pass takes
				// effect on the next run.
				boolean keepCacheFiles = CachePreferences.isCacheEnabled();
				boolean bulkDownload = CachePreferences.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					// Check whether the current playlist is actually loaded in the AudioService
					boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// When the service holds a different playlist, an empty placeholder stands in
					// for the current item; every later test of isThisItem in this branch is
					// combined with isCurrentPlaylist.
					AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int n = owner.playlist.size();
					// isCancelled is checked before each item, so cancel(true) from onStop ends
					// the pass between items rather than after the whole list.
					for (int i = 0; i < n; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isThisItem = item.matches(currentItem);
							if (owner.audioCacheService.contains(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								boolean hasCacheFile = false;
								// A flagged record keeps its flag only when caching is enabled,
								// the URI is non-empty and the cache file exists; in every other
								// case the flag is cleared and a redraw is requested.
								if (cacheItem.flagged) {
									if (keepCacheFiles && owner.audioCacheService != null && uri != null && uri.length() > 0) {
										String filePath = owner.audioCacheService.getFilePath(uri);
										File outputFile = new File(filePath);
										// Does it actually exist?
										if (outputFile.exists()) {
											hasCacheFile = true;
										}
									}
									if (!hasCacheFile) {
										// The file doesn't exist or we no longer want to keep cache files
										owner.audioCacheService.setFlag(uri, false);
										needMessage = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// A QUEUED record starts downloading only when bulk download is on
								// and the item is cacheable and not live; the arguments are the
								// same as those of the "play as stream" context action (group 12).
								if (bulkDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// It's supposed to be getting downloaded
									if (item.isCacheable()) {
										if (!item.type.isLive()) {
											// Ignore it if it's a live stream
											owner.audioCacheService.download(item.uri, false, false);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A record still marked PLAYING or STREAMING for an item the
									// service is not playing is reset to STOPPED. For example, if
									// track 2 was left as PLAYING but the service now plays track
									// 4, track 2 becomes STOPPED.
									if (!isCurrentPlaylist || !isThisItem) {
										// The cache service doesn't know the current state of this item
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										needMessage = true;
									}
								}
							}
							// Runs after the cache checks above, so for the service's current item
							// the live service state overrides whatever status the record held; a
							// stopped service leaves the record unchanged.
							if (isCurrentPlaylist && isThisItem) {
								// This is the currently playing item
								if (owner.audioService.isPlaying()) {
									// It's playing
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									needMessage = true;
								} else if (owner.audioService.isPaused()) {
									// It's paused
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needMessage = true;
								}
							}
						}
					}
				} else {
					// No audioService
					int n = owner.playlist.size();
					for (int i = 0; i < n; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (owner.audioCacheService.contains(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								boolean hasCacheFile = false;
								if (cacheItem.flagged) {
									if (keepCacheFiles && owner.audioCacheService != null && uri != null && uri.length() > 0) {
										String filePath = owner.audioCacheService.getFilePath(uri);
										File outputFile = new File(filePath);
										// Does it actually exist?
										if (outputFile.exists()) {
											hasCacheFile = true;
										}
									}
									if (!hasCacheFile) {
										// The file doesn't exist or we no longer want to keep cache files
										owner.audioCacheService.setFlag(uri, false);
										needMessage = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (owner.playlist != null) {
					if (owner.audioCacheService != null) {
					}
				}
			}
			// Boxed so the untyped AsyncTask can hand it to onPostExecute, which unboxes it with a
			// cast.
			return new Boolean(needMessage);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needMessage = (Boolean)result;
			// A cancelled pass or one that changed nothing leaves the list as it is.
			if (!this.isCancelled() && needMessage) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * -1 means the app colour has not been resolved yet; onCreate fills in the default in that
	 * case.
	 */
	int appColor = -1;
	private Playlist playlist;
	private LoadTask cacheLoadTask;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Overwritten from preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SetRingtoneReceiver setRingtoneReceiver;
	private Toast toast = null;
	/**
	 * Placeholder tint values that applyToolbarColor replaces: selectedColor tints active
	 * controls, normalColor the inactive shuffle and repeat indicators.
	 */
	private int selectedColor = -536870913;
	private int normalColor = -536870913;
	/**
	 * serviceBound is true while connected; bindRequested stops a second bindService call while a
	 * first connection is still pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * These flags choose which entries onCreateContextMenu adds and which groups
	 * onContextItemSelected acts on; shareAsAction decides whether the share item stays in the
	 * options menu.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean shareAsAction = false;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Flips on each blink tick, so the current-time label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * True when the playlist comes from the playlist manager rather than being built directly from
	 * resources; it controls saving in onStop and reloading in onRestart, and is kept in the saved
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * The trackInfo fields hold the text for track-details dialog 2; fillTrackInfo writes them,
	 * onPrepareDialog displays them, and they survive recreation through the saved state.
	 */
	String trackInfoArtist;
	String trackInfoAlbum;
	int trackInfoScrollY;
	String trackInfoShoutcast;
	String trackInfoTitle;
	TrackInfoTask trackInfoTask;
	String trackInfoDescription;
	String trackInfoYear;
	private View trackInfoView;
	/**
	 * Display rotation captured in onCreate; -1 means it could not be read.
	 */
	private int rotation = -1;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing, and saved
	 * so the title can be restored after recreation.
	 */
	private String statusText;

	/**
	 * Receives the audio service once binding completes and reconciles its playlist with this
	 * screen's playlist.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			// Called only after audioService is assigned, because setUpSeekBar reads the service's
			// state.
			setUpSeekBar();
			// A service already paused when we connect starts the blinking time label straight
			// away, as a Paused broadcast would.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					// Start the blinking timer
					blinkTimer.start();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					// An empty service takes our playlist without autoplay. A service holding an
					// equivalent playlist keeps its own instance, which we then adopt so the list
					// shows the service's position and state. If the service holds an unrelated
					// playlist, neither side is changed.
					if (currentPlaylist == null || currentPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.matches(currentPlaylist)) {
						// Just go with the one the audio service was initialised with.
						playlist = currentPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}

				// initialLoad is only true on a fresh start, not after recreation from saved
				// state. The first track is started once, unless the service is already playing
				// or paused on this playlist, and the flag is cleared so a later reconnect does
				// not restart playback.
				if (initialLoad) {
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
						playTrack(0);
					}
					initialLoad = false;
				}
			}

			// The indicators follow the stored preferences, not the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Starts playing the track at the given index.
	 * 
	 * @param index
	 * 			the zero-based index of the track.
	 */
	private void playTrack(int index) {
		// The playlist's current index is set before the service is handed the playlist, so the
		// service receives it already pointing at the chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem audioItem = null;
		// recyclerView must already exist; with no adapter, or an adapter that returns no item for
		// the index, nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(index);
		}

		if (audioItem != null) {
			if (audioService != null) {
				// The service is handed our playlist on every play, so a track picked here
				// replaces whatever the service was playing; the play intent then names the track
				// through the TRACK_INDEX extra.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
			    Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playerIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
			    startService(playerIntent);
			    // Force the track title view to be looked up again
			    trackTitleView = null;
				// When not yet bound, the same intent is used to bind and onServiceConnected sets
				// up the seek bar; when bound, the seek bar is set up at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					setUpSeekBar();
				}
			}
		}
	}

	/**
	 * Looks the seek bar up again on each call, because onStop clears the field. The bar is
	 * enabled only while the service is playing this screen's playlist; otherwise it is disabled
	 * and left unchanged.
	 */
	private void setUpSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				// Duration and position are read only after the service reports it is prepared;
				// before that the bar stays at zero.
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					if (trackTitleView == null) {
						String currentTitle = audioService.getNowPlayingText();
						setTrackTitle(currentTitle);
					}
	
					int progress = audioService.getPosition();
					String positionAsText;
					// A position of -1 counts as unknown and is shown as 0:00. For instance, a
					// prepared track with no position yet shows 0:00 and a zero bar.
					if (progress != -1) {
						seekBar.setProgress(progress);
						positionAsText = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
						positionAsText = "0:00";
					}
					setCurrentTime(positionAsText);

					int totalDuration = audioService.getDuration();
					String totalTime;
					if (totalDuration != -1) {
						totalTime = TimeFormatter.format(totalDuration);
					} else {
						totalTime = "0:00";
					}
					setTotalTime(totalTime);
					
					// Starts the once-a-second progress loop only while playing; progressRunnable
					// keeps posting itself until playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
	
				// Only changes made by the user seek. The seek reaches the service only while it
				// plays our playlist, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							String positionAsText = TimeFormatter.format(progress);
							setCurrentTime(positionAsText);
						}
					}
	
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
	
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * True only when both the service and the local playlist exist and the service's playlist
	 * matches ours by Playlist.matches.
	 */
	private boolean isPlayingPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			if (playlist.matches(audioService.getPlaylist())) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Refreshes the bar and the time label from the service's position, then posts itself again
	 * after 1000 ms while the service is still playing; once playback stops the loop ends until
	 * setUpSeekBar starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick toggles the current-time label between visible and invisible. A Paused broadcast
	 * starts it, and the Stopped, Preparing and Playing broadcasts stop it and leave the label
	 * visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the state of the Play/Pause buttons.
	 * 
	 * @param isPlaying
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// showPlay is true only when playing this screen's playlist, and in that case the play
		// button is hidden and the pause button shown. For example, if the service is playing
		// another playlist, the play button is shown here.
		boolean showPlay = false;
		if (isPlaying) {
			// Is it playing our playlist?
			if (isPlayingPlaylist()) {
				showPlay = true;
			}
		}
		// The buttons are looked up lazily and cached in their fields, so this works even if it
		// runs before onCreate wired them.
		if (playButton == null) {
	        playButton = (ImageButton)findViewById(R.id.play);
		}
        if (playButton != null) {
        	if (showPlay) {
        		// We're playing
    			playButton.setVisibility(View.GONE);
        	} else {
        		// We're paused or stopped
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
        
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	if (showPlay) {
        		// We're playing
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		// We're paused or stopped
    			pauseButton.setVisibility(View.GONE);
        	}
        }
	}

	/**
	 * Looks the view up lazily and caches it; a missing view makes the call do nothing.
	 */
	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is recorded before the view lookup, so the title can still be saved and
		// restored when the view is missing.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void showMessage(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created and reused, so each message updates and shows the same toast.
			// Empty or null messages are ignored.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Updates the state of the Shuffle icon.
	 * 
	 * @param shuffleMode
	 * 			the shuffle mode to indicate.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	// Any unlisted mode falls through to SEQUENTIAL. SHUFFLE only re-tints and keeps the
        	// drawable that is already set.
        	switch (shuffleMode) {
	    		default:
	    		case SEQUENTIAL:
		    		shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    		shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		    		break;
	    		case SHUFFLE:
		    		shuffleButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		    		break;	    		
        	}
        }
	}

	/**
	 * Sets the specified shuffle mode as active in the playlist and the background service.
	 * 
	 * @param shuffleMode
	 * 			the shuffle mode.
	 * @param message
	 * 			the on-screen message to display.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Shuffles the local playlist, then the service's playlist only when its order differs
		// from the local one. If both are the same object, for example, the second shuffle is
		// skipped because hasSameOrder already holds.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			boolean needsShuffle = true;
			if (playlist != null) {
		    	needsShuffle = !servicePlaylist.hasSameOrder(playlist);
			}
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && needsShuffle) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, which getShuffleMode and the menus read back; commit
				// writes the change synchronously.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * Updates the state of the Repeat icon.
	 * 
	 * @param repeatMode
	 * 			the repeat mode to indicate.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
        	switch (repeatMode) {
        		default:
	    		case OFF:
		    		repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    		repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		    		break;
	    		case ONE_TRACK:
		    		repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		    		repeatButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		    		break;
	    		case ALL_TRACKS:
		    		repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    		int drawableColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
		    		repeatButton.setColorFilter(drawableColor);
		    		repeatButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		    		break;	    		
        	}
        }
	}

	/**
	 * Sets the specified repeat mode as active in the playlist and the background service.
	 * 
	 * @param repeatMode
	 * 			the repeat mode.
	 * @param message
	 * 			the on-screen message to display.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Updates the service, the local playlist, the icon and the preferences in that order; the
		// service is told even when no local playlist exists.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored enum name is parsed with valueOf, which throws IllegalArgumentException
			// for a name that is not a ShuffleMode constant. The fallback chain below runs only
			// when no preferences object is returned.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same scheme as getShuffleMode, with REPEAT_MODE as the key and OFF as the default.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private SharedPreferences getPrefs() {
		// A named preferences file that holds the shuffle and repeat modes; the list position goes
		// to getPreferences instead, which is a separate file per activity.
		SharedPreferences prefs = getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

    private static String getEventName() {
    	// Evaluates to "audio_event".
    	return "Audio".toLowerCase() + "_event";
    }
    
	/**
	 * Builds the share text for one item: the title, then album, artist and year in brackets
	 * (leaving out the empty ones), then the URI when the item has one. For example, title "T"
	 * with artist "A" and year "Y" but no album gives "T (A, Y)". An item with no title falls back
	 * to its URI. The result is always wrapped in the listening_to string.
	 */
	private String getListeningText(AudioItem item) {
		String listeningText = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String albumTitle = item.album;
				String artistName = item.artist;
				String year = item.year;
				boolean hasAlbumTitle = !(albumTitle == null || albumTitle.length() == 0);
				boolean hasArtistName = !(artistName == null || artistName.length() == 0);
				boolean hasYear = !(year == null || year.length() == 0);
				if (hasAlbumTitle || hasArtistName || hasYear) {
					String albuminfo = " (";
					if (hasAlbumTitle) {
						albuminfo += albumTitle;
						if (hasArtistName) {
							albuminfo += ", " + artistName;
							if (hasYear) {
								albuminfo += ", " + year;
							}
						} else if (hasYear) {
							albuminfo += ", " + year;
						}
					} else if (hasArtistName) {
						albuminfo += artistName;
						if (hasYear) {
							albuminfo += ", " + year;
						}
					} else if (hasYear) {
						albuminfo += year;
					}
					albuminfo += ")";
					trackTitle += albuminfo;
				}
				if (item.hasUrl()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
				listeningText = trackTitle;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					listeningText = item.uri;
				}
			}
		}
		listeningText = getString(R.string.listening_to, listeningText);
		return listeningText;
	}

	@Override
    public void onItemClick(int which) {
		// which is a zero-based list index; negative values are ignored.
		if (which >= 0) {
			// 'which' is the index into the list
			playTrack(which);
			getEventName();
			getActivityTitleForAnalytics();
        }
    }

	/**
	 * With -1, the selected colour comes from the toolbar theme's text colour, and if that theme
	 * can't be resolved it keeps its previous value. normalColor is the theme's inactive blend of
	 * selectedColor and tints only the shuffle and repeat indicators; every other control is
	 * tinted with selectedColor.
	 */
	private void applyToolbarColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				selectedColor = color;
			}
		} else {
			selectedColor = toolbarColor;
		}
		// Default to the toolbar colour
		normalColor = selectedColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			Context a = ThemeUtils.getThemedContext(this, theme);
			int b = selectedColor;
			int blendedColor = ThemeUtils.getInactiveColor(a, b);
			normalColor = blendedColor;
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTrack = (TextView)findViewById(R.id.track_title);
		if (currentTrack != null) {
			currentTrack.setTextColor(selectedColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(selectedColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(selectedColor);
		}
	}

	/**
	 * Runs its checks in this order: external storage mounted, a playlist present, a valid index,
	 * the item not a live stream, and telephony present when the type is TYPE_RINGTONE. Only when
	 * all pass is SetRingtoneService started with the item, the playlist folder and the type;
	 * every failure shows a long toast.
	 */
	private void setRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// External storage is available - now check we have a playlist
			if (playlist != null) {
				AudioItem currentItem = null;
				if (playlist.isValidIndex(position)) {
					currentItem = playlist.getItem(position);
				}
				if (currentItem != null) {
					if (currentItem.type.isLive()) {
						// It's a live stream
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// A ringtone is only set on devices with telephony
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Start the SetRingtoneService in the background
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", currentItem);
						intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String operation = getRingtoneTypeName(type);
	    	String message = getString(R.string.unable_to_set_no_external_storage, operation);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}	
	}

	/**
	 * A missing TelephonyManager counts as a phone, so only a device that reports PHONE_TYPE_NONE
	 * is treated as having no telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Without being able to check, we'll have to suppose it's a phone
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Accepts only the three RingtoneManager type constants and throws IllegalArgumentException
	 * for anything else; every caller in this class passes one of those three.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		String description;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		description = getString(resId);
		return description;
	}

	@Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
		// The menu item id carries the list index and the group id the action (1 ringtone, 2
		// notification, 3 alarm, 4 share, 6 track info); onContextItemSelected decodes both.
		// Nothing is added for an invalid index.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
	    	// Ringtone only on devices with telephony
	    	if (ringtoneAllowed && hasTelephony()) {
	    		menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
	    	}
	    	if (notificationAllowed) {
	    		menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
	    	}
	    	if (alarmAllowed) {
	    		menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
	    	}
	    	if (shareAllowed) {
	    		menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
	    	}
		}
	}

	/**
	 * The first call creates the adapter; later calls only swap its playlist. The scroll position
	 * saved by savePlaybackState is then restored. initialLoad is cleared only when both a
	 * playlist and a bound service exist, otherwise onServiceConnected handles the first play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
	    	PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio230356);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The views have been reloaded - make sure we're in the right position
		int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
        }

		// If this is our first view of the list, start playing the first item if requested
        if (initialLoad) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					// Start playing from the beginning
					playTrack(0);
				}
	    		initialLoad = false;
			}
		}
	}

	/**
	 * The manager replies by broadcast with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR;
	 * maxAgeMillis is passed through unchanged.
	 */
	private void loadPlaylist(long maxAgeMillis) {
	    Intent playlistIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.action.LOAD", null, this, Audio230356_PlaylistManager.class);
	    playlistIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230356_playlist.json");
		playlistIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	    startService(playlistIntent);
	}

	private void savePlaylist() {
	    Intent playlistIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.action.SAVE", null, this, Audio230356_PlaylistManager.class);
	    playlistIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230356_playlist.json");
		// The playlist goes to the manager through the static setLoadedPlaylist before the start
		// request, since the intent carries only the file name.
		Audio230356_PlaylistManager.setLoadedPlaylist(playlist);
	    startService(playlistIntent);
	}

	/**
	 * Seeds the manager with an empty playlist built from an expander carrying the archive id, the
	 * stored shuffle and repeat modes and this class's name, then passes the four resource arrays
	 * to fill it from. SAVE_AFTER_EXPANDING asks the manager to save the result, which is why the
	 * PLAYLIST_EXPANDED handler does not call savePlaylist. updateRefreshItem shows the refresh
	 * progress until that broadcast or an expansion error arrives.
	 */
	private void expandPlaylist() {
	    Intent playlistIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio230356_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Indicate where archival files should be stored
        expander.id = "Audio230356/playlist_712534_617121_230356";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;
        expander.className = getClass().getName();
		Audio230356_PlaylistManager.setLoadedPlaylist(expander.build());
	    playlistIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230356_track_files);
	    playlistIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230356_track_titles);
	    playlistIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230356_track_descriptions);
	    playlistIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230356_track_types);
	    playlistIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230356_playlist.json");
	    playlistIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(playlistIntent);
	    updateRefreshItem();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track if the service
	 * is playing an equivalent playlist.
	 */
	private void applyPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
        	Playlist servicePlaylist = audioService.getPlaylist();
        	if (servicePlaylist != null) {
        		Playlist.prepare();
        		// The test uses the field playlist; the receiver assigns the new playlist to that
        		// field before calling, so in practice the service's playlist is compared with the
        		// new one. An equal playlist only gets its playback state copied, an unrelated one
        		// makes the method return without handing anything over, and a matching one has
        		// its current track carried across.
        		if (!servicePlaylist.isEqualTo(playlist)) {
		        	if (!servicePlaylist.matches(newPlaylist)) {
		        		return;
		        	}
	        		// The service's own index is trusted only when its item is the track the
	        		// service is actually playing. Otherwise the new playlist is searched for that
	        		// track, first by item and then by URI, and -1 means it wasn't found, which
	        		// leaves the new playlist's index unchanged.
	        		int index = servicePlaylist.getCurrentIndex();
	        		if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
		        		AudioItem currentItem = audioService.getCurrentItem();
			        	if (currentItem != null) {
			        		index = newPlaylist.indexOf(currentItem);
			        		if (index == -1) {
				        		index = newPlaylist.indexOfUri(currentItem.uri);
			        		}
			        	} else {
			        		index = -1;
			        	}
	        		}
		        	if (newPlaylist.isValidIndex(index)) {
		        		newPlaylist.setCurrentIndex(index);
		        	}
        		}
        		newPlaylist.playbackState = audioService.getPlaybackState();
        	}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);		
		setToolbarTitle(R.string.Audio230356_activity_title);

        // Inflates the music controls into the stub; NO_ID keeps the inflated layout's own id, so
        // findViewById can reach R.id.music_controls later. If inflation yields nothing, the stub
        // is hidden.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
        	musicControlsStub.setLayoutResource(R.layout.music_controls);
        	musicControlsStub.setInflatedId(View.NO_ID);
	        View musicControlsView = musicControlsStub.inflate();
	        if (musicControlsView == null) {
	        	musicControlsStub.setVisibility(View.GONE);
	        }
        }

        // Every transport and mode button routes to onClick, which tells them apart by view id.
        if (playButton == null) {
	        playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	shuffleButton.setOnClickListener(this);
        }
        
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
        	repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because this result is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		if (appColor == -1) {
			appColor = AppColors.getDefaultColor(this);
		}
		boolean wasShowingTrackInfo = false;
		// Restores the track-details, dialog and refresh-menu state written by
		// onSaveInstanceState; a non-null pendingItem means a details request was running when the
		// activity went away.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				// It's not set to null, so assume we were in the middle of requesting track info
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Must be set before the playlist is loaded or built below, because refreshPlaylistView
		// reads it.
		initialLoad = (savedInstanceState == null);

		// Is the playlist manager idle?
		if (!Audio230356_PlaylistManager.isLoadingOrExpanding(this)) {
			// No load is under way
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio230356_track_types, R.array.Audio230356_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAgeMillis;
				// When the details dialog was open or being prepared, a zero maximum age is passed
				// instead of a day, so the manager gets the strictest age limit.
				if (showingTrackInfo || wasShowingTrackInfo) {
					maxAgeMillis = 0L;
				} else {
					// Only check if it's older than a day
					maxAgeMillis = 86400000L;
				}
				loadPlaylist(maxAgeMillis);
			} else {
		        // A playlist that cannot be expanded is built synchronously from the resource
		        // arrays with the stored modes and shown at once, without going through the
		        // manager.
		        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		        // Indicate where archival files should be stored
		        expander.id = "Audio230356/playlist_712534_617121_230356";
		        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio230356_track_files, R.array.Audio230356_track_titles, R.array.Audio230356_track_descriptions, R.array.Audio230356_track_types);
		        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		        resourceExpander.shuffleMode = getShuffleMode();
		        resourceExpander.repeatMode = getRepeatMode();
		        resourceExpander.className = getClass().getName();
		        playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// A fresh start recomputes expandability; after recreation the restored values stand.
			// The playlist itself arrives later through PlaylistManagerReceiver.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this, R.array.Audio230356_track_types, R.array.Audio230356_track_files);
				playlistExpandable = needRefreshAction;
			}
			// A load is under way, and its playlist arrives by broadcast
		    // Show the reload icon if an expansion is in progress
			if (Audio230356_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// Set up the mechanism to change the volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The rotation stays -1 when no display is returned.
			rotation = display.getRotation();
		}

		// Starts with theme-derived colours; onToolbarSwatchReady may repaint the controls once a
		// swatch colour is known.
		applyToolbarColor(-1);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio230356_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);		
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service is taken from the binder's reference, marked bound, and told to save its
			// records under this screen's own cache file name.
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.requestSave("Audio230356_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropping the load task on disconnect means a later connection starts from scratch.
			cacheLoadTask = null;
		}
	};

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED both install the new playlist
	 * with the stored modes and hand it to the service; NOT_LOADED starts an expansion instead;
	 * ERROR stops the refresh progress only for an expansion failure.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	    	if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		    	// Computed before playlist is replaced, so it records whether the service held
		    	// nothing or the old version of this playlist; only then is the service forced
		    	// onto the new instance below.
		    	boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
		    	Playlist.RepeatMode repeatMode = getRepeatMode();
		    	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	Playlist loadedPlaylist = Audio230356_PlaylistManager.getLoadedPlaylist();
	        	if (loadedPlaylist != null) {
	        		playlist = loadedPlaylist;
	        		// The stored preferences override any modes saved inside the loaded playlist.
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		applyPlaylistToService(playlist);
		    		refreshPlaylistView();
		    		updateShuffleIcon(getShuffleMode());
		    		updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved back here; the expanded one is not, since that
					// request already asked the manager to save it.
					savePlaylist();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
		    		setUpSeekBar();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								// Start the blinking timer
								blinkTimer.start();
							}
						}
					}
	        	}
	    	} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	    		expandPlaylist();
	    	} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		    	boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
		    	Playlist.RepeatMode repeatMode = getRepeatMode();
		    	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	Playlist loadedPlaylist = Audio230356_PlaylistManager.getLoadedPlaylist();
	        	if (loadedPlaylist != null) {
	        		playlist = loadedPlaylist;
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	        		applyPlaylistToService(playlist);
		    		refreshPlaylistView();
		    		updateShuffleIcon(getShuffleMode());
		    		updateRepeatIcon(getRepeatMode());
			    	if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
			    	}
	        	}
	        	stopRefreshProgress();
	    	} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    	} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.broadcast.ERROR".equals(action)) {
		    	String statusString = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
		    	if (statusString != null) {
		    		// valueOf throws IllegalArgumentException for a status name that is not a
		    		// PlaylistStatus constant.
		    		PlaylistStatus status = PlaylistStatus.valueOf(statusString);
		    		switch (status) {
		    			case ERROR_LOADING:
							break;
		    			case ERROR_EXPANDING:
				        	stopRefreshProgress();
		    				break;
		    			case ERROR_SAVING:
							break;
		    		}
		    	}
		    }
		}
	}

	@Override
    protected void onResume() {
		super.onResume();
    }

	@Override
    protected void onStart() {
        super.onStart();
    	// Get preferences
    	playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested keeps this from issuing a second bind while playTrack's or an earlier bind
		// is still connecting.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
		    Intent playerIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
		    playerIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
		    bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, so a second onStart
		// without an onStop does not register it twice; onStop unregisters them and nulls the
		// fields.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				this.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Refreshes the seek bar in case the service was already connected, since onStop cleared
		// the seek bar field.
		setUpSeekBar();
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
		    } else if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// While the service plays another playlist every broadcast is ignored, so the controls
			// here don't reflect unrelated playback.
			if (!isPlayingPlaylist()) {
				// Only react while this activity's playlist is loaded in the service
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
				intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
	    		switch (state) {
	    			case Stopped:
	        			if (seekBar == null) {
	        				seekBar = (SeekBar)findViewById(R.id.seekbar);
	        			}
	        			if (seekBar != null) {
	        				seekBar.setProgress(0);
	        			}
	        			setCurrentTime("0:00");
	        			// Update the Play Pause buttons
	        			updatePlayPauseButtons(false);
	    				if (blinkTimer != null) {
	    					if (currentTimeView != null) {
		    					// Stop the blinking timer
	    						blinkTimer.stop();
		    					currentTimeView.setVisibility(View.VISIBLE);
	    					}
	    				}
	    				// On stop the title is blanked unless it already shows the no_track text,
	    				// which is left in place.
	    				if (statusText != null) {
		    		    	if (!statusText.equals(getString(R.string.no_track))) {
		    					// We want it to be blank
		    		    		setTrackTitle("");
		    		    	}
	    				}
	    				break;
	    			// While preparing, the pause button is already shown and the time resets to
	    			// 0:00; the progress loop starts only on the later Playing state, through
	    			// setUpSeekBar.
	    			case Preparing:
	    				if (audioService != null) {
	    					setTrackTitle(audioService.getNowPlayingText());
		    			}
	        			// Update the Play Pause buttons
	        			updatePlayPauseButtons(true);
	    				if (blinkTimer != null) {
	    					if (currentTimeView != null) {
		    					// Stop the blinking timer
	    						blinkTimer.stop();
		    					currentTimeView.setVisibility(View.VISIBLE);
	    					}
	    				}
    					if (seekBar != null) {
    						seekBar.setProgress(0);
    					}
    					setCurrentTime("0:00");
	    				break;
	    			case Playing:
	    				setUpSeekBar();
	        			// Update the Play Pause buttons
	        			updatePlayPauseButtons(true);
	    				if (blinkTimer != null) {
	    					if (currentTimeView != null) {
		    					// Stop the blinking timer
	    						blinkTimer.stop();
		    					currentTimeView.setVisibility(View.VISIBLE);
	    					}
	    				}
	    				break;
	    			// Paused shows the play button and starts the blinking time label; the bar and
	    			// time keep their values.
	    			case Paused:
	        			// Update the Play Pause buttons
	        			updatePlayPauseButtons(false);
		    			if (blinkTimer != null) {
		    				// Start the blinking timer
		    				blinkTimer.start();
		    			}
	    				break;
	    			default:
	    				break;
	    		}
				// Update the icons
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
	    	} else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text while the service is stopped
				// becomes blank unless the title already shows no_track; for example, "Song"
				// arriving after a stop with "Song" on screen clears the title.
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
			    			if (statusText != null) {
				    			if (!statusText.equals(getString(R.string.no_track))) {
				    				// It's something other than "No Track"
				    				newText = "";
				    			}
			    			}
						}
					}
				}
				setTrackTitle(newText);
	    	} else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)) {
	    	} else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line rather than in a toast.
				String errorMessageToDisplay = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
				if (errorMessageToDisplay != null) {
					setTrackTitle(errorMessageToDisplay);
				}
		    }
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	protected void onPause() {
		// Saves the list position and playback state each time the screen leaves the foreground.
		super.onPause();
		// Save the state
		savePlaybackState();
		retainingInstance = false;
	}

	private void savePlaybackState() {
		int listIndex = 0;
		if (layoutManager != null) {
			// Records the first fully visible row; -1 (no row fully visible) is stored as 0.
			// refreshPlaylistView reads listIndex back, and the playback state and track index are
			// written alongside it only when a playlist exists.
			int newListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (newListIndex == -1) {
				newListIndex = 0;
			}
			listIndex = newListIndex;
	        // Save it to preferences
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
		        }
	        }
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set the flag to indicate that we're saving the state
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The blink timer is stopped and any details fetch cancelled, so neither runs against a
		// destroyed activity.
		blinkTimer.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding, so
		// two writes to the same file don't overlap.
		if (playlistExpandable) {
        	if (!Audio230356_PlaylistManager.isSavingOrExpanding(this)) {
        		savePlaylist();
        	}
        }
		if (cacheSyncTask != null) {
			// Stop the current cache sync task
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
        // Are we bound to the background service?
		if (serviceBound) {
			// Unbinding clears both flags, so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so setUpSeekBar and setTrackTitle look them up again after
		// a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			// After a restart, an EXPANDED status triggers a fresh expansion and SAVED a reload
			// with a one-day maximum age; every other status leaves the playlist alone.
			PlaylistStatus status = Audio230356_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch colour, and the control background is left as it is; the text colour
		// is applied either way, and -1 there makes applyToolbarColor use the theme colour.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	private void updateRefreshItem() {
		// When the options menu has not been created yet, the request is remembered in
		// startProgressWhenReady and replayed by onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			// The scroll position is saved before the expansion so the rebuilt list can return to
			// it.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		case R.id.goto_current_track:
			// Show a message
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.share:
			// The text comes from the service's now-playing title and item URI when the service is
			// prepared, else from the playlist's current item, else from the app label, so an
			// empty share is avoided.
			String textToShare = "";
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0) {
					if (!trackTitle.equals(getString(R.string.no_track))) {
						textToShare = getString(R.string.listening_to, trackTitle);
					}
				}
				AudioItem audioItem = audioService.getCurrentItem();
	        	if (audioItem != null && audioItem.hasUrl()) {
	        		if (textToShare.length() > 0) {
	        			textToShare += " ";
	        		}
	        		textToShare += audioItem.uri;
	        	}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				textToShare = getListeningText(playlist.getCurrentItem());
			}
		    if (textToShare.length() == 0) {
		    	textToShare = getString(R.string.listening_to, AppColors.getLabel(this, appColor));
		    }
		    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        shareIntent.setType("text/plain");
		    shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
		    startActivity(shareIntent);
			result = true;
			break;
		case R.id.stop:
			if (audioService != null) {
			    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			result = true;
			break;
		// The shuffle cases leave result false, so the base class also sees these items.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
		int contextMenuOption = item.getItemId();
	    // An id of -1 carries no list index, so it goes straight to the base class.
	    if (contextMenuOption == -1) {
	        return super.onContextItemSelected(item);
	    }
	    int menuGroup = item.getGroupId();
	    // The item ID is the index into the list
	    int currentItem = contextMenuOption;

	    switch (menuGroup) {
	    	case 1: // Ringtone
		    	// For groups 1 to 3 the WRITE_SETTINGS check comes first; if it fails, the system
		    	// settings screen is opened, and the storage permission is checked only afterwards
		    	// in setRingtoneWithPermission. Each case returns true even when the action is not
		    	// allowed.
		    	if (ringtoneAllowed) {
		    		if (canWriteSettings()) {
		    			setRingtoneWithPermission(1, currentItem);
		    		} else {
		    			requestWriteSettingsPermission(1, currentItem);
		    		}
		    	}
			    return true;
		        	
	    	case 2: // Notification sound
		    	if (notificationAllowed) {
		    		if (canWriteSettings()) {
		    			setRingtoneWithPermission(2, currentItem);
		    		} else {
		    			requestWriteSettingsPermission(2, currentItem);
		    		}
		    	}
	    		return true;
		    	
	    	case 3: // Alarm sound
	    		if (alarmAllowed) {
	    			if (canWriteSettings()) {
		    			setRingtoneWithPermission(3, currentItem);
		    		} else {
		    			requestWriteSettingsPermission(3, currentItem);
		    		}
		    	}
	    		return true;

	    	case 4: // Share
	    		if (shareAllowed) {
	    			Intent shareIntent = null;
	    			if (playlist == null) {
	    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();			    				
	    			} else {
		    			// This lookup is not checked with isValidIndex first; a null item shows an
		    			// error toast.
		    			AudioItem selectedItem = playlist.getItem(currentItem);
		    			if (selectedItem == null) {
		    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();			    				
		    			} else {
		    				String listeningText = getListeningText(selectedItem);
		    			    if (listeningText.length() == 0) {
		    			    	listeningText = getString(R.string.listening_to, AppColors.getLabel(this, appColor));
		    			    }
		 	    		    shareIntent = new Intent(Intent.ACTION_SEND);
		 	    	        shareIntent.setType("text/plain");
		 	    		    shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
		    			}
	    			}
	    		    if (shareIntent != null) {
	    		    	startActivity(shareIntent);
	    		    }
	    		}
	    		return true;

	    	case 6: // Track info
	    		if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(currentItem);
	    			if (audioItem != null) {
	    				audioItem.type.isLive();
	    				// Showing progress dialog 3 starts the fetch in onPrepareDialog, which
	    				// reads pendingItem.
	    				pendingItem = audioItem;
	    				showDialog(3);
	    			}
	    		}
	    		return true;

	    	// Groups 11, 12 and 13 are handled here but are not added by onCreateContextMenu. Live
	    	// and non-cacheable items are skipped, and without a bound cache service the request
	    	// is sent as a DOWNLOAD start intent whose AUTOPLAY extra mirrors the last download
	    	// argument.
	    	case 11: // Download to cache
	    		if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(currentItem);
		    		if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
		    			if (audioCacheService != null) {
			    			audioCacheService.download(audioItem.uri, false, true);
		    			} else {
			    			Intent cacheIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    			cacheIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
			    			cacheIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
			    			this.startService(cacheIntent);
		    			}
		    			getEventName();
		    			getActivityTitleForAnalytics();
		    		}
	    		}
	    		return true;

	    	case 12: // Play as stream
	    		if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(currentItem);
		    		if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
		    			if (audioCacheService != null) {
			    			audioCacheService.download(audioItem.uri, false, false);
		    			} else {
			    			Intent cacheIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			    			cacheIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
			    			cacheIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
			    			this.startService(cacheIntent);
		    			}
		    		}
	    		}
	    		return true;

	    	case 13: // Cancel cache download
	    		if (playlist != null && audioCacheService != null) {
		    		AudioItem audioItem = playlist.getItem(currentItem);
		    		if (audioItem != null) {
			    		audioCacheService.cancelDownload(audioItem.uri);
		    		}
	    		}
	    		return true;

			case 14:
			case 15:
				// Play
				playTrack(currentItem);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause
    			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(currentItem)) {
        			audioService.startIndex = 0;
        			audioService.setAutoPlay(false);
	    			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			    	startService(pauseIntent);
    			}
				return true;
			case 17:
				// Stop
    			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(currentItem)) {
        			audioService.startIndex = 0;
        			audioService.setAutoPlay(false);
	    			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    	startService(stopIntent);
    			}
				return true;
			case 18:
				// Go to start
    			if (audioService != null && playlist != null) {
    				boolean done = false;
	        		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(currentItem)) {
            			audioService.startIndex = 0;
            			audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemVersion(playlist.getUri(currentItem), 0);
						}
						done = true;
	        		} else if (audioCacheService != null) {
						audioCacheService.setItemVersion(playlist.getUri(currentItem), 0);
						done = true;
					}
					if (done) {
						// Update the on-screen list
		        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        		if (adapter != null) {
		        			adapter.notifyDataSetChanged();
		        		}
					}
    			}
				return true;
				
			// Deletes through the bound cache service when available, otherwise through a DELETE
			// start intent.
			case 19: // Delete cached file
				if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(currentItem);
	    			if (audioItem != null) {
	    				if (audioCacheService != null) {
	    		    		audioCacheService.deleteCachedFile(audioItem.uri);
	    				} else {
			    			Intent cacheIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			    			cacheIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
			    			this.startService(cacheIntent);
	    				}
	    			}
				}
			    return true;

			default:
			    return super.onContextItemSelected(item);
	    }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Dialog 2 shows the track details. Both OK and cancel clear showingTrackInfo, so a
		// dismissed dialog is not reopened after recreation.
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
			    public final void onClick(DialogInterface dialog, int button) {
					showingTrackInfo = false;
			    }
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		// Dialog 3 is the progress dialog shown while details are fetched; cancelling it cancels
		// the running task and clears pendingItem.
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancel any background processing
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Fills the details dialog from the trackInfo fields. Each section's heading,
			// separator line and text are shown only when its field is non-empty and hidden
			// otherwise.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView heading = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (heading != null) {
						String titleText;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText = trackInfoTitle;
						} else {
							titleText = getString(R.string.track_has_no_title);
						}
						heading.setText(titleText);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Scroll the text to the correct position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll is applied after the text has been laid
								// out; trackInfoScrollY is restored from the saved state or reset
								// to 0 by showTrackInfo.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case 3:
			// Picks the task that fetches the details: stream metadata for live items, asset info
			// for bundled assets, file info for everything else. Each reports back through
			// showTrackInfo.
			if (pendingItem != null) {
				final AudioItem audioItem = pendingItem;
				if (audioItem.type.isLive()) {
					String objectUri = audioItem.uri;
					// A live URI equal to lastBadHtml gets empty details at once instead of
					// another fetch.
					if (!isHtmlChanged(objectUri)) {
						// We have already tried to find an HTML file for this URL.
						// Don't get into an endless repeating loop.
						showTrackInfo(audioItem, TrackInfo2.empty());
					} else {
						pendingItem = audioItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							public final void onTrackInfo(TrackInfo2 trackInfo) {
								showTrackInfo(audioItem, trackInfo);
							}
						};
						StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
						trackInfoTask = streamMetadataTask;
						streamMetadataTask.execute(new String[]{audioItem.uri});
					}
				} else {
					pendingItem = audioItem;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						public final void onTrackInfo(TrackInfo2 trackInfo) {
							showTrackInfo(audioItem, trackInfo);
						}
					};
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String mediaFilename = audioItem.uri;
							String mediaFolderName = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder when there is one;
							// for example, folder "f" and URI "a.mp3" open "f/a.mp3".
							String filename;
							if (mediaFolderName != null && !"".equals(mediaFolderName)) {
								filename = mediaFolderName + "/" + mediaFilename;
							} else {
								filename = mediaFilename;
							}
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
					        // No longer waiting for task result
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(audioItem, null);
									}
								});
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(listener);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// With no pending item (for example, after recreation without one), the progress
				// dialog is removed in a posted call, after this prepare call has returned.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * False for a null URI or one equal to lastBadHtml, true otherwise.
	 */
	private boolean isHtmlChanged(String objectUri) {
		boolean result = false;
		if (objectUri != null) {
			if (!objectUri.equals(lastBadHtml)) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the details dialog is showing; otherwise no offset
		// is saved and onCreate restores 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
		// The request is stored first so the asynchronous permission paths can finish it. The
		// storage permission is requested with the menu group (1 to 3) as request code, which
		// onRequestPermissionsResult maps back to a ringtone type.
		this.pendingRequestCode = ringtoneType;
		this.pendingTrackIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    	String message = getString(R.string.file_save_permission_request);
				// Show explanation to the user *asynchronously* - don't block this thread, waiting for the user's response!
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// After the user sees the rationale, request the permission
								ActivityCompat.requestPermissions(Audio230356.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, so we can request the permission directly
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// WRITE_EXTERNAL_STORAGE permission has been granted, so set the ringtone
			switch (ringtoneType) {
				case 1:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
		// Stores the request, then explains why the system settings screen is needed before
		// opening it.
		this.pendingRequestCode = ringtoneType;
		this.pendingTrackIndex = itemIndex;
    	String message = getString(R.string.write_settings_permission_request);
		// Show explanation to the user *asynchronously* - don't block this thread, waiting for the user's response!
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// After the user sees the rationale, open the system setting
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the write-settings screen for this package; onActivityResult
						// handles request code 50 when the user comes back.
						intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen a pending request is retried through
		// setRingtoneWithPermission, which then checks the storage permission; if writing is still
		// not allowed, the request is dropped.
		if (requestCode == 50) {
			// The user has returned from setting the WRITE_SETTINGS permission (or not).
			if (canWriteSettings()) {
				// Do we have a pending operation?
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 there is no runtime check, so writing settings counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * The same click listener is passed for both buttons, so it must check which button was
	 * pressed.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener alertClickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, alertClickListener)
				.setNegativeButton(android.R.string.cancel, alertClickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the ringtone group from setRingtoneWithPermission; an empty result
		// array (a cancelled request) does nothing.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared whatever the outcome, including for codes handed to the
		// base class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		String shoutcastText;
		// TrackInfo2.empty() is compared by reference. With real metadata, the title becomes the
		// item title, two line separators and the stream's song title, and the metadata text lists
		// online status, listeners, peak, maximum and bitrate on separate lines. Artist, album and
		// year are always blanked, and the description comes from the item.
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String sep = System.getProperty("line.separator");
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + sep + sep + trackInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			String statusText;
			// Any non-zero status counts as online.
			if (trackInfo.status != 0) {
				statusText = getString(R.string.metadata_status_online);
			} else {
				statusText = getString(R.string.metadata_status_offline);
			}
			shoutcastText = statusText + sep + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + sep + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + sep + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + sep + getString(R.string.metadata_bitrate, trackInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from the task listeners and from the asset error path. The pending state is cleared
	 * at once, and the dialog work is posted to the handler so it runs on the main thread, where
	 * the progress dialog is removed and details dialog 2 is shown with its scroll reset to the
	 * top.
	 */
	void showTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
		// No longer waiting for task result
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			final TrackInfo2 trackInfo2 = trackInfo;
			final AudioItem audioItem2 = item;
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(audioItem2, trackInfo2);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isHtmlChanged(audioItem2.uri);
				}
			});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu items that match the stored modes; a mode with no matching item falls
		// back to repeat off.
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null) {
				int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatSubMenu = repeatMode.getSubMenu();
			if (repeatSubMenu != null) {
				int menuItemId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatMenuItem = repeatSubMenu.findItem(menuItemId);
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		// Inflate the menu.
		// This adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, optionsMenu);
        // With shareAsAction false the share item is removed from the menu.
        if (!shareAsAction) {
        	optionsMenu.removeItem(R.id.share);
        } else {
           	MenuItem shareItem = optionsMenu.findItem(R.id.share);
           	if (shareItem != null) {
           		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
           		if (shareItem != null) {
           			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
           		}
           	}
        }
        // The refresh item is kept only when the playlist can be expanded; a progress request that
        // arrived before the menu existed is replayed here.
        if (!needRefreshAction) {
        	refreshItem = null;
        	optionsMenu.removeItem(R.id.refresh);
        } else {
          	refreshItem = optionsMenu.findItem(R.id.refresh);
           	if (startProgressWhenReady) {
               	updateRefreshItem();
           	}
        }
		// Passes the inflater and menu on to the base class's own overload, with false as the last
		// argument.
		return super.onCreateOptionsMenu(menuInflater, optionsMenu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner into the same container onCreate used.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onClick(View view) {
        // Check we have something to work with
        if (view != null) {
	        int id = view.getId();
	        if (id == R.id.play) {
    			// Play hands our playlist to the service and plays the playlist's current index,
    			// or 0 when there is no playlist.
    			if (audioService != null) {
		        	audioService.setPlaylist(playlist);
        			audioService.startIndex = 0;
    			    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    			    int itemIndex = 0;
    			    if (playlist != null) {
    			    	itemIndex = playlist.getCurrentIndex();
    			    }
    				playIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", itemIndex);
    				playIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
    			    startService(playIntent);
    			    getEventName();
    			    getActivityTitleForAnalytics();
    			}
	        } else if (id == R.id.pause) {
    			if (audioService != null) {
    			    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    			    startService(pauseIntent);
    			}
	        } else if (id == R.id.stop) {
    			if (audioService != null) {
    			    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    	startService(stopIntent);
    			}
	        } else if (id == R.id.prev) {
	        	// Skip backwards
				if (isPlayingPlaylist()) {
					// Skip backwards in the playlist in the AudioService
	        	    Intent skipIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	        	    startService(skipIntent);
				} else {
					// Step backwards through the list
					if (playlist != null) {
						playlist.previous();
			    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    		if (adapter != null) {
			    			adapter.notifyDataSetChanged();
			    		}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();							
					}
				}
	        } else if (id == R.id.next) {
	        	// Skip to next track
				if (isPlayingPlaylist()) {
					// Skip in the playlist in the AudioService
	    	    	Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			    	startService(skipIntent);
				} else {
					// Step forwards through the list
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
			    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    		if (adapter != null) {
			    			adapter.notifyDataSetChanged();
			    		}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();							
					}
				}
	        } else if (id == R.id.indicator_shuffle) {
	        	// Shuffle toggles between SEQUENTIAL and SHUFFLE, while repeat cycles OFF,
	        	// ONE_TRACK, ALL_TRACKS and back to OFF; each change shows a toast.
	        	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	        	if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        	} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        	}
	        } else if (id == R.id.indicator_repeat) {
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	switch (repeatMode) {
	        		case OFF:
	        			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	        			break;
	        		case ONE_TRACK:
	        			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	        			break;
	        		case ALL_TRACKS:
	        			setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	        			break;
	        		default:
	        			break;
	        	}
	        }
        }
	}
}
