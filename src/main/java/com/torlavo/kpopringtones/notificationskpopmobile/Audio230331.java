/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle
 * and repeat controls, and lets the user set a track as ringtone, notification or alarm sound,
 * share it or view its track info. Playback runs in a bound AudioService and cache work in a bound
 * AudioCacheService; onStart binds both and registers three broadcast receivers, and onStop undoes
 * all of it. The receivers carry playback state, ringtone results and playlist-manager results
 * back into the views. The playlist field is the shared state: it is built from resource arrays,
 * or loaded, expanded and saved through Audio230331_PlaylistManager, and it can be swapped for the
 * service's own instance when both describe the same list. Shuffle and repeat modes live in shared
 * preferences and are copied onto both the activity's list and the service's list.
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's listener for row
 * taps and row context menus, so every user action on the screen arrives in one of the methods
 * below.
 */
public class Audio230331 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// cache sync
	private CacheSyncTask cacheSyncTask;

	/**
	 * Background pass that brings the cache service's per-uri entries in line with the playlist
	 * and the current playback state. It returns a Boolean telling whether anything changed, and
	 * onPostExecute uses it to decide whether the rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, because doInBackground dereferences it without a null
		 * check.
		 */
		Audio230331 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean playingThis;
			CacheItem.CacheState queue;
			int idx;
			AudioItem item;
			String uri;
			boolean busy;
			AudioItem current;
			int count;
			boolean cacheEnabled;
			boolean queueEnabled;
			// Set by every step that changes an entry, so the list is redrawn only when the pass
			// actually did something.
			boolean updated = false;

			if (activity.playlist != null && activity.cacheService != null) {
				cacheEnabled = CachePreferences.isCacheEnabled();
				queueEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service is playing some other playlist, current becomes the empty
					// item, so busy is false for every row and none of them is treated as the one
					// playing.
					playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
					current = (playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty());
					count = activity.playlist.size();
					// Cancellation is checked before each item, so a cancelled pass stops partway
					// through and leaves the remaining entries untouched.
					for (idx = 0; idx < count && !isCancelled(); idx++) {
						item = activity.playlist.getItem(idx);
						if (item != null) {
							uri = item.uri;
							// True only for the row the service is currently on.
							busy = item.matches(current);

							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// a stale entry is cleared unless caching is on and its file still exists
								if (cacheItem.flagged && !(cacheEnabled && activity.cachedFileExists(uri))) {
									activity.cacheService.setFlag(uri, false);
									updated = true;
								}
								// Queued entries are downloaded only while auto-download is on,
								// and only for cacheable tracks that are not live streams.
								queue = cacheItem.state;
								if (queueEnabled && queue == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										// Uses the same arguments as the "download for later play"
										// context action, so a queued track is fetched without
										// starting playback.
										activity.cacheService.download(item.uri, false, false);
									}
								} else if ((queue == CacheItem.CacheState.PLAYING || queue == CacheItem.CacheState.STREAMING)
										&& !(playingThis && busy)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current row then takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and no change otherwise.
							// This runs even when the cache holds no entry for the uri.
							if (playingThis && busy) {
								if (activity.audioService.isPlaying()) {
									activity.cacheService.setStatus(uri, (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only stale flags are cleared; playback states
					// are neither reset nor set.
					count = activity.playlist.size();
					for (idx = 0; idx < count && !isCancelled(); idx++) {
						item = activity.playlist.getItem(idx);
						if (item != null) {
							uri = item.uri;

							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.flagged && !(cacheEnabled && activity.cachedFileExists(uri))) {
									activity.cacheService.setFlag(uri, false);
									updated = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// Boxed, because the raw AsyncTask hands the result to onPostExecute as an Object.
			return new Boolean(updated);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			RecyclerView.Adapter adp;
			Boolean updated = (Boolean)result;

			// Nothing is redrawn after a cancel or when the pass changed no entry;
			// notifyDataSetChanged then rebinds every row.
			if (!isCancelled() && updated.booleanValue()) {
				if (activity.recyclerView != null) {
					adp = activity.recyclerView.getAdapter();
					if (adp != null) {
						adp.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True between the cache connection's callback and the unbind in onStop; onStart binds again
	 * only while it is false.
	 */
	private boolean cacheBound;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The list shown and handed to the service. It can be replaced by the service's instance in
	 * onServiceConnected, or by the manager's list when a load or expand broadcast arrives.
	 */
	private Playlist playlist;
	/**
	 * True when the track arrays need expanding through the playlist manager service; false when
	 * the list is built directly from the arrays in onCreate.
	 */
	private boolean playlistExpandable;

	/**
	 * Bundle key under which lastHtml is kept across recreation.
	 */
	private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private View trackInfoView;
	private LoadTask infoTask;
	/**
	 * True while the track info dialog is up; the dialog's OK button and cancel both clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info dialog, restored by a posted scrollTo when the dialog is
	 * prepared again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose track info is being fetched. A non-null value saved in the bundle makes
	 * onCreate treat a lookup as pending.
	 */
	AudioItem currentItem;
	/**
	 * The running lookup task; it is cancelled in onDestroy and when the progress dialog is
	 * cancelled.
	 */
	TrackInfoTask pendingTask;
	private int toolbarColor;
	/**
	 * Compared with a uri by isNewHtml to decide whether a live stream lookup should run.
	 */
	volatile String lastHtml;
	/**
	 * True only on a fresh start, meaning with no saved state, until the first track has been
	 * considered for autoplay.
	 */
	private boolean needsInitialLoad;
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private MenuItem refreshMenuItem;
	/**
	 * Records that a spin was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	private static final String REFRESH_ANIMATION_RUNNING_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";
	/**
	 * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * -1 means not read yet; onCreate fills it from AppColors, and the share fallback passes it to
	 * AppColors.getLabel.
	 */
	int defaultNameIndex = -1;

	private static boolean firstRun = true;
	/**
	 * Menu code of a ringtone request that is waiting for the settings screen or the storage
	 * permission: 1 ringtone, 2 notification, 3 alarm. -1 means no request is waiting.
	 */
	private int pendingType = -1;
	/**
	 * Playlist index that goes with pendingType; -1 means none.
	 */
	private int pendingTrack = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	/**
	 * Tells the next blink tick whether to show or hide the time view.
	 */
	private boolean blinkVisible = false;
	/**
	 * Set when bindService is called, so a second onStart cannot bind again before
	 * onServiceConnected has run.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	private ImageButton playButton, pauseButton;
	/**
	 * One Toast is reused, so a new shuffle or repeat message replaces the previous one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Starting value only; applyThemeColors overwrites it from the toolbar theme or from the
	 * colour it is given.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;

	/**
	 * With shareAllowed false the share context item is never added, and with shareInMenu false
	 * the share menu item is removed.
	 */
	private boolean ringtoneAllowed = true, notificationAllowed = true, alarmAllowed = true, shareAllowed = false, shareInMenu = false;

	/**
	 * Dialog ids for the deprecated showDialog, onCreateDialog and onPrepareDialog mechanism.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Static, so every instance shares one checker.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	/**
	 * Takes the audio service once it is bound and reconciles its playlist with this screen's
	 * list.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			Playlist servicePlaylist;
			PlaylistAdapter adp;

			// The binder holds the service through serviceRef, which get() dereferences.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Refreshes the seek bar now that duration and position can be read from the service.
			updateSeekBar();

			// A service that is already paused when the activity binds makes the time readout
			// blink straight away.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				servicePlaylist = audioService.getPlaylist();
				// A service with no tracks adopts this list, starts from index 0 and does not
				// autoplay.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(servicePlaylist)) {
					// this is our playlist
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					adp = (PlaylistAdapter)recyclerView.getAdapter();
					if (adp != null) {
						adp.setPlaylist(servicePlaylist);
					}
				}
				// needsInitialLoad is true only on a fresh start. The first track is considered
				// once, here or in refreshPlaylistView, whichever first sees both the playlist and
				// the service. It plays only when the service is idle, or paused on another
				// playlist.
				if (needsInitialLoad) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(0);
					}
					needsInitialLoad = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;

			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			// Passes the file name this screen's cache state is kept under.
			cacheService.requestSave("Audio230331_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// infoTask is also cleared when the cache service drops.
			infoTask = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible, giving the blink shown
	 * while paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private final Handler uiHandler = new Handler();
	/**
	 * Polls the service once a second. It reschedules itself only while the service is playing, so
	 * a pause or stop ends the loop until updateSeekBar posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int duration;
			String timeText;

			if (audioService != null) {
				if (seekBar != null) {
					duration = audioService.getPosition();
					// -1 means the service has no position yet; the text then falls back to
					// "0:00".
					if (duration != -1) {
						seekBar.setProgress(duration);
						timeText = TimeFormatter.format(duration);
						setCurrentTimeText(timeText);
					} else {
						seekBar.setProgress(duration);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Called on pause and when the service is found paused at bind or after a playlist load.
	 */
	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Does nothing until the time view has been looked up. When it runs, the view is made visible
	 * again, so a stop cannot leave it hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again if onStop cleared it, then zeroes both the bar and the time
	 * text.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Icons follow the stored preferences, not the playlist field.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	/**
	 * False when there is no cache service or the uri is null or empty; otherwise it checks for a
	 * file at the path the service reports for that uri.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Lower-cases the type name and appends "_event", giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided with the "material" key through the shared static checker.
		return themeHelper.isReachable(this, "material");
	}

	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Builds the control bar and list, restores saved dialog and title state, then either starts a
	 * playlist load or builds the list directly. Recreation is detected through
	 * savedInstanceState.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ViewStub stub;
		ImageButton ibutton;
		boolean trackInfoPending;

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio230331_activity_title);
        // The controls are inflated into the stub, and the stub is hidden if inflation yields
        // nothing.
        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
			// 0xffffffff is -1, View.NO_ID, so the inflated root keeps whatever id its own layout
			// gives it.
			stub.setInflatedId(0xffffffff);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
        }

		// The control buttons are wired after inflation, because they live in the stub's layout;
		// any that are absent are skipped.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		ibutton = pauseButton;
		if (ibutton != null) ibutton.setOnClickListener(this);

		ibutton = (ImageButton)findViewById(R.id.prev);
		if (ibutton != null) ibutton.setOnClickListener(this);

		ibutton = (ImageButton)findViewById(R.id.next);
		if (ibutton != null) ibutton.setOnClickListener(this);

		ibutton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ibutton != null) ibutton.setOnClickListener(this);

		ibutton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (ibutton != null) ibutton.setOnClickListener(this);

		// The layout must contain R.id.recycler, since setHasFixedSize is called without a null
		// check, and playTrack and the click handlers use recyclerView unchecked.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultNameIndex == -1) {
			defaultNameIndex = AppColors.getDefaultColor(this);
		}

		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = trackInfoPending;
			lastHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
			currentItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			// A saved in-flight lookup counts as pending even when no dialog was showing, so the
			// load below does not pass a one-day age limit.
			if (currentItem != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean(REFRESH_ANIMATION_RUNNING_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		} else {
			trackInfoPending = false;
		}

		// Only a fresh start may autoplay the first track; a recreated activity keeps whatever the
		// service is doing.
		needsInitialLoad = (savedInstanceState == null);

		// When the manager is not already loading, an expandable list is requested from it.
		// Otherwise the list is built synchronously from the four resource arrays and shown at
		// once.
		if (!Audio230331_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio230331_track_types, R.array.Audio230331_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is one day; 0 is passed instead while a track info dialog is showing
				// or pending.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio230331/playlist_712534_617121_230331";
				Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio230331_track_files,
												 R.array.Audio230331_track_titles,
												 R.array.Audio230331_track_descriptions,
												 R.array.Audio230331_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				// The class name and id identify this list, so service and manager lists can later
				// be matched against it.
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// A load is already running, for example after a rotation, so no second one is
			// started. A fresh start still works out whether the list expands and whether refresh
			// is needed.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio230331_track_types, R.array.Audio230331_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio230331_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		}

		// make the volume keys behave properly
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The banner is loaded here and again in onDelayedAdLoad.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Tints the controls: play, pause, prev, next, title and times get the accent colour, while
	 * shuffle and repeat get iconColor, the theme's inactive variant of the accent. A
	 * toolbarAccentColor of -1 reads the accent from the toolbar theme, and any other value is
	 * used as it is.
	 */
	private void applyThemeColors(int toolbarAccentColor) {
		int toolbarThemeResId;
		ImageView view;
		TextView tview;

		if (toolbarAccentColor == -1) {
			toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		} else {
			accentColor = toolbarAccentColor;
		}
		iconColor = accentColor;
		toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			// iconColor keeps the accent when no toolbar theme resolves.
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), accentColor);
		}

		view = (ImageView)findViewById(R.id.play);
		if (view != null) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.pause);
		if (view != null) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		tview = (TextView)findViewById(R.id.track_title);
		if (tview != null) tview.setTextColor(accentColor);

		tview = (TextView)findViewById(R.id.time_current);
		if (tview != null) tview.setTextColor(accentColor);

		view = (ImageView)findViewById(R.id.prev);
		if (view != null) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.next);
		if (view != null) view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		tview = (TextView)findViewById(R.id.time_total);
		if (tview != null) tview.setTextColor(accentColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Before Android M writing system settings needs no runtime grant, so the check passes there.
	 */
	private boolean canWriteSettings() {
		boolean result;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Remembers the request, asks the user, and on OK opens the system write-settings screen for
	 * this package with request code 50. onActivityResult picks the request up from there. Cancel,
	 * back or the negative button drop the pending request.
	 */
	private void requestSettingsPermission(final int ringtoneType, final int trackIndex) {
		pendingType = ringtoneType;
		pendingTrack = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				Intent intent;

				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
						startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dlg) {
				pendingType = -1;
				pendingTrack = -1;
			}
		});
	}

	/**
	 * A device without a TelephonyManager is treated as having telephony; only a phone type of
	 * NONE counts as no telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm;

		tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * On return from the settings screen the pending request continues into the storage check if
	 * the grant is now present; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingTrack != -1) {
					requestStorageAndSet(pendingType, pendingTrack);
				}
			} else {
				pendingType = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	}

	/**
	 * Sets the sound at once when storage can be written. Without the permission it either
	 * explains first and then asks, or asks straight away. The request code is the menu code 1 to
	 * 3, so onRequestPermissionsResult knows which sound type to set.
	 */
	private void requestStorageAndSet(final int ringtoneType, final int trackIndex) {
		pendingType = ringtoneType;
		pendingTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio230331.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						pendingType = -1;
						pendingTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
				// The pending fields stay set here so onRequestPermissionsResult can use
				// pendingTrack.
				return;
			}
		} else {
			// Menu codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION,
			// 3 to TYPE_ALARM.
			switch (ringtoneType) {
				case 1:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Request codes 1 to 3 are the menu codes passed as request codes above. A grant sets the
	 * remembered track, and the pending fields are cleared in every branch, including codes passed
	 * to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * Checks external storage, the playlist, the index, whether the track is live, and whether a
	 * ringtone can be used on this device. It then hands the item, the playlist folder and the
	 * RingtoneManager type to SetRingtoneService, which reports back through SetRingtoneReceiver.
	 */
	private void setRingtoneOfType(int trackIndex, int ringtoneType) {
		AudioItem item;
		Intent intent;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type is refused on devices without telephony; notification
					// and alarm sounds still go through.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Takes RingtoneManager types, not menu codes: TYPE_RINGTONE is 1, TYPE_NOTIFICATION is 2 and
	 * TYPE_ALARM is 4. Any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;

		switch (ringtoneType) {
			case 4:
				resId = R.string.alarm_sound;
				break;
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
		android.support.v7.app.AlertDialog.Builder builder;

		builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancel)
				.create()
					.show();
	}

	/**
	 * The SHUFFLE case keeps the current drawable and only switches the tint to the accent colour;
	 * every other mode resets the icon and uses iconColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local list and then to the service's list, updates the icon, stores
	 * the mode name under PLAYLIST_MODE and shows the reason if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String reason) {
		Playlist svcList;
		SharedPreferences prefs;
		SharedPreferences.Editor ed;

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		svcList = null;
		if (audioService != null) {
			svcList = audioService.getPlaylist();
		}
		if (svcList != null) {
			svcList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is reshuffled only if its order differs from the local list, so
				// a list that already has the local order is not shuffled away from it.
				if (playlist != null ? !(svcList.hasSameOrder(playlist)) : true) {
					svcList.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		prefs = getPrefs();
		if (prefs != null) {
			ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so loadShuffleMode sees the new value right away.
				ed.commit();
			}
		}
		if (reason != null && reason.length() > 0) {
			showToast(reason);
		}
	}

	/**
	 * OFF uses iconColor with the plain repeat icon, ONE_TRACK uses the repeat-one icon in the
	 * accent colour, and ALL_TRACKS uses the plain icon in the accent colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);

		if (button != null) {
			switch (mode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local list, updates the icon and stores the name
	 * under REPEAT_MODE; the toast appears only when a reason is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String reason) {
		SharedPreferences prefs;
		SharedPreferences.Editor ed;

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		prefs = getPrefs();
		if (prefs != null) {
			ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (reason != null && reason.length() > 0) {
			showToast(reason);
		}
	}

	/**
	 * Empty or null messages are ignored; the shared Toast is created on first use.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing is true and the
	 * service is playing this screen's list, so a service busy with another list still shows play
	 * here.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean isPlaying;

		isPlaying = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Loads the banner again once the base class reports a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any track info lookup and drops the item and service references; unbinding has
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinker.stop();

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		currentItem = null;
		audioService = null;
	}

	/**
	 * Binds both services and registers the three receivers. Each step is guarded by its flag or
	 * null reference, so a repeated onStart does not register twice; onStop reverses every step.
	 */
	@Override
	protected void onStart() {
		IntentFilter filter;
		Intent intent;

		super.onStart();

		// get the preferred player type
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to the audio service so that we can respond to updates
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Binding with the START action and player type 0; BIND_AUTO_CREATE creates the
			// service if it is not running.
			intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// The receiver is kept in a field so onStop can unregister that same instance.
		if (audioReceiver == null) {
			filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The service is usually not bound yet, so this disables the bar; onServiceConnected calls
		// it again.
		updateSeekBar();
	}

	/**
	 * For an expandable list, the manager's saved status decides what happens: EXPANDED runs
	 * another expansion, and SAVED reloads the file with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		PlaylistStatus status;

		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			status = Audio230331_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache pass,
	 * unbinds, and unregisters the receivers. titleView and seekBar are cleared so they are looked
	 * up again later.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio230331_PlaylistManager.isSaving(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			// serviceBinding is reset here together with serviceBound, letting onStart bind again.
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshSpin();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list position and playback state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is handing over a non-configuration instance; onPause clears the
		// mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves the lookup item, the dialog flag, the five info strings, the refresh flags and the
	 * title text. The scroll offset is written only while the dialog is showing, so onCreate
	 * otherwise reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		View v;

		super.onSaveInstanceState(outState);

        if (currentItem != null) outState.putParcelable(GETTING_TRACK_INFO_KEY, currentItem);
		outState.putString(LAST_BAD7_HTML_KEY, lastHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(REFRESH_ANIMATION_RUNNING_KEY, refreshAnimating);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onClick(View view) {
		int id;
		Intent intent;

		if (view != null) {
			id = view.getId();
			// Play hands this list to the service and asks it to play the list's current index, or
			// 0 when there is no list.
			if (id == R.id.play) {
				// click handler for the Play / Resume button
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// click handler for the Pause button
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				// click handler for the Stop button
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// click handler for the Prev button
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adp = recyclerView.getAdapter();
					if (adp != null) {
						adp.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// click handler for the Next button
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adp = recyclerView.getAdapter();
					if (adp != null) {
						adp.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the stored mode rather than the playlist field.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF.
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
				}
			}
		}
	}

	@Override
	public void onItemClick(int idx) {
		// Negative indexes, such as a row with no adapter position, are ignored.
		if (idx < 0) return;
		playTrack(idx);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the row index;
	 * onContextItemSelected decodes both. With Menu.FIRST equal to 1 the groups are 1 ringtone, 2
	 * notification, 3 alarm, 4 share and 6 track info.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int idx) {
		AudioItem item = null;

		if (playlist != null && playlist.isValidIndex(idx)) {
			item = playlist.getItem(idx);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(Menu.FIRST + 5, idx, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setRingtoneOfType.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(Menu.FIRST, idx, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(Menu.FIRST + 1, idx, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(Menu.FIRST + 2, idx, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(Menu.FIRST + 3, idx, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the row index, and -1 goes straight to the superclass. The group id picks the
	 * action, and any group not listed here also falls through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int idx = item.getItemId();
		int group;
		Intent intent = null;
		AudioItem taskItem;
		boolean updated;

		if (idx == -1) return super.onContextItemSelected(item);

		group = item.getGroupId();
		switch (group) {
			case Menu.FIRST:
				if (ringtoneAllowed) {
					// With the settings grant the request goes straight to the storage check;
					// without it the user is sent to the settings screen, and onActivityResult
					// resumes the request.
					if (canWriteSettings()) {
						// set as ringtone
						requestStorageAndSet(1, idx);
					} else {
						// ask for permission to change settings; on return, try again
						requestSettingsPermission(1, idx);
					}
				}
				break;
			case Menu.FIRST + 1:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						// set as notification
						requestStorageAndSet(2, idx);
					} else {
						// ask for permission to change settings; on return, try again
						requestSettingsPermission(2, idx);
					}
				}
				break;
			case Menu.FIRST + 2:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						// set as alarm
						requestStorageAndSet(3, idx);
					} else {
						// ask for permission to change settings; on return, try again
						requestSettingsPermission(3, idx);
					}
				}
				break;
			case Menu.FIRST + 3:
				if (shareAllowed) {
					// share
					String title = null;
					AudioItem shareItem;
					Intent i;

					if (playlist != null) {
						shareItem = playlist.getItem(idx);
						if (shareItem != null) {
							title = buildNowPlayingText(shareItem);
							// When the built text is empty, the app's label from AppColors is used
							// instead.
							if (title.length() == 0) {
								title = getString(R.string.listening_to, AppColors.getLabel(this, defaultNameIndex));
							}
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, title );
							intent = i;
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Sets the item to look up and shows the progress dialog; onPrepareDialog then starts
			// the lookup.
			case Menu.FIRST + 5:
				// track info
				if (playlist != null) {
					taskItem = playlist.getItem(idx);
					if (taskItem != null) {
						taskItem.type.isLive();
						currentItem = taskItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Group 11 downloads and then plays. A bound cache service is called directly;
			// otherwise the service is started with a DOWNLOAD intent carrying the uri and
			// AUTOPLAY true.
			case 11:
				// download, then play
				if (playlist != null) {
					taskItem = playlist.getItem(idx);
					if (taskItem != null && taskItem.isCacheable() && !taskItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(taskItem.uri, false, true);
						} else {
							intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", taskItem.uri);
							intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Group 12 downloads for later: the same path as group 11 but with autoplay false.
			case 12:
				// download for later play
				if (playlist != null) {
					taskItem = playlist.getItem(idx);
					if (taskItem != null && taskItem.isCacheable() && !taskItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(taskItem.uri, false, false);
						} else {
							intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", taskItem.uri);
							intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Group 13 cancels a download, which is done only when the cache service is bound.
			case 13:
				if (playlist != null && cacheService != null) {
					taskItem = playlist.getItem(idx);
					if (taskItem != null) {
						cacheService.cancelDownload(taskItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				// play in list position
				playTrack(idx);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Group 16 pauses only when the service holds this list and the row is playable, and
			// clears autoplay first.
			case 16:
				// pause the selected track
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(idx)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// stop the selected track
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(idx)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Group 18 rewinds to 0 when the service is on this list. In both branches the cache
			// entry's version is reset to 0, and the rows are redrawn once something has changed.
			case 18:
				// rewind the selected track and reset its cache entry
				if (audioService != null && playlist != null) {
					updated = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(idx)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemVersion(playlist.getUri(idx), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setItemVersion(playlist.getUri(idx), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adp = recyclerView.getAdapter();
						if (adp != null) {
							adp.notifyDataSetChanged();
						}
					}
				}
				break;
			// Group 19 deletes the cached file, either directly or through a DELETE intent when
			// the cache service is not bound.
			case 19:
				// remove download
				if (playlist != null) {
					taskItem = playlist.getItem(idx);
					if (taskItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(taskItem.uri);
						} else {
							intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", taskItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		android.support.v7.app.AlertDialog.Builder builder;
		ProgressDialog pdlg;
		Dialog d = null;

		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its children.
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dlg) {
								showingTrackInfo = false;
							}
						});
				d = builder.create();
				break;
			// Cancelling the progress dialog cancels the running lookup and removes the dialog, so
			// it is created fresh next time.
			case DIALOG_GETTING_TRACK_INFO:
				pdlg = new ProgressDialog(this);

				pdlg.setMessage(getString(R.string.getting_track_info));
				pdlg.setIndeterminate(true);
				pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							currentItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				d = pdlg;
				break;
			default:
				d = super.onCreateDialog(id);
				break;
		}
		return d;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		switch (id) {
			// Filled only while showingTrackInfo is set. Artist, album, year, status and
			// description each hide their heading, rule and text when empty, and the title falls
			// back to track_has_no_title.
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View hrule = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (hrule != null) hrule.setVisibility(View.VISIBLE);

						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (hrule != null) hrule.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					hrule = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (hrule != null) hrule.setVisibility(View.VISIBLE);

						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (hrule != null) hrule.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					hrule = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (hrule != null) hrule.setVisibility(View.VISIBLE);

						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (hrule != null) hrule.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					hrule = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (hrule != null) hrule.setVisibility(View.VISIBLE);

						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (hrule != null) hrule.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					hrule = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (hrule != null) hrule.setVisibility(View.VISIBLE);

						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog has been laid out,
							// when the scroll range exists.
							final ScrollView scr = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scr != null) {
								scr.post(new Runnable() {
									@Override
									public void run() {
										scr.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (hrule != null) hrule.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}
				break;
			// Chooses the lookup by item type. Live streams use StreamMetadataTask unless
			// isNewHtml rejects the uri, in which case empty info is shown at once. Assets use
			// AssetInfoTask on a descriptor opened from the assets, and other items use
			// FileInfoTask. Every error path clears the pending state and removes the dialog.
			case DIALOG_GETTING_TRACK_INFO : {
				final AudioItem item = currentItem;

				if (item != null) {
					if (item.type.isLive()) {
						// live stream: look up the stream status unless it was already shown for this uri
						if (isNewHtml(item.uri)) {
							currentItem = item;
							StreamMetadataTask task = new StreamMetadataTask(new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackInfo2 info) {
									showTrackInfo(item, info);
								}

								@Override
								public void onTrackInfoError(String source, Exception e) {
									pendingTask = null;
									currentItem = null;
									// Dialog removal goes through uiHandler, which was created
									// with the activity and so runs on its thread.
									if (uiHandler != null) {
										uiHandler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_GETTING_TRACK_INFO);
											}
										});
									}
								}
							});
							pendingTask = task;
							task.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						currentItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onTrackInfoError(String source, Exception e) {
								pendingTask = null;
								currentItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingTask = task;
							String path;

							// The asset path is the item uri, prefixed with the playlist folder
							// when one is set: folder "audio" and uri "a.mp3" give "audio/a.mp3".
							// openFd throws IOException when the asset is missing, which ends the
							// lookup.
							try {
								path = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								currentItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						} else {
							FileInfoTask remoteTask = new FileInfoTask(listener);
							pendingTask = remoteTask;
							remoteTask.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no item to look up, the progress dialog is simply removed.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Builds the share text. Title "Song" with artist "A" and album "B" gives "Song (A, B)", the
	 * uri is appended when the item has a URL, and the result goes into the listening_to string.
	 * Without a title only the uri is used.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";

		if (item != null && item.title != null && item.title.length() > 0) {
			String artist;
			String album;
			String year = null;
			boolean hasArtist, hasAlbum, hasYear;

			artist = item.artist;
			album = item.album;
			year = item.year;
			hasArtist = artist != null && artist.length() > 0;
			hasAlbum = album != null && album.length() > 0;
			hasYear = year != null && year.length() > 0;
			nowPlaying = item.title;
			if (hasArtist || hasAlbum || hasYear) {
				nowPlaying += " (";
				if (hasArtist) {
					nowPlaying += artist;
					if (hasAlbum) nowPlaying += ", " + album;
					if (hasYear) nowPlaying += ", " + year;
				} else if (hasAlbum) {
					nowPlaying += album;
					if (hasYear) nowPlaying += ", " + year;
				} else if (hasYear) {
					nowPlaying += year;
				}
				nowPlaying += ")";
			}
			if (item.hasUrl()) {
				if (nowPlaying.length() > 0) nowPlaying += " ";
				nowPlaying += item.uri;
			}
		} else if (item != null && item.uri != null && item.uri.length() > 0) {
			nowPlaying = item.uri;
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * info is compared by reference with TrackInfo2.empty(). Real info puts the current song under
	 * the title after a blank line and lists status, listener counts, peak, max and bitrate.
	 * Artist, album and year are always cleared, and the description comes from the item.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		String separator;
		StringBuilder buf;

		if (info != null && info != TrackInfo2.empty()) {
			separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			buf = new StringBuilder();
			// A non-zero status counts as online.
			buf.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			buf.append(separator);
			buf.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			buf.append(separator);
			buf.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			buf.append(separator);
			buf.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			buf.append(separator);
			buf.append(getString(R.string.metadata_bitrate, info.bitrate));
			trackInfoShoutcast = buf.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Can be called from a lookup callback; the dialog work is posted to uiHandler.
	 * showingTrackInfo must be set before showDialog, because onPrepareDialog fills the view only
	 * when it is true.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		currentItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A null value never counts as new; any other value is new when it differs from lastHtml.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = html != null;

		if (isNew) isNew = !html.equals(lastHtml);
		return isNew;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio230331_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		MenuItem checked;
		SubMenu submenu;
		int checkedId;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				checked = submenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				checkedId = R.id.repeat_mode_off;
				switch (loadRepeatMode()) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				checked = submenu.findItem(checkedId);
				if (checked != null) {
					checked.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		// broadcast receiver
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this screen's list, so another
	 * screen's playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		// broadcast receiver
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;

			if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
				intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the name of a PlaybackState constant; valueOf throws
				// on anything else.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(newState);

				switch (playbackState) {
					// Preparing shows the service's now-playing text and the pause button and
					// zeroes the progress.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
					// Stopped blanks the title unless it already shows the no_track text.
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state change redraws the rows.
				RecyclerView.Adapter adp = recyclerView.getAdapter();
				if (adp != null) {
					adp.notifyDataSetChanged();
				}
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position updates move the bar and the time text, but only while the bar is
					// attached.
					int timePos = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
					seekBar.setProgress(timePos);
					setCurrentTimeText(TimeFormatter.format(timePos));
				}
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. While the service is stopped, new text is blanked
				// unless the title already shows no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
				String errMsg = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
				// The error text replaces the track title.
				if (errMsg != null) {
					setTrackTitle(errMsg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		// broadcast receiver
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// ringtone was set; nothing to show
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action)) {
				// setting the ringtone failed; nothing to show
			}
		}
	}

	/**
	 * Expands the refresh item's action view if the item exists; otherwise it records the request
	 * in refreshAnimating, which onCreateOptionsMenu acts on.
	 */
	public void startRefreshSpin() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			// start once the refresh action exists
			refreshAnimating = true;
		}
	}

	/**
	 * Clears the pending flag in all cases, so a spin requested before the menu existed does not
	 * start later.
	 */
	public void stopRefreshSpin() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Applies the manager's results: a loaded or expanded list replaces the local one, a failed
	 * load starts an expansion, and an expansion error stops the spin.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		// broadcast receiver
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist newList;
			String action;
			String resultText;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			boolean updateService;

			action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old list before it is replaced: the service is updated if it
				// has no list or a matching one, but not if it is absent or on a different list.
				updateService = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					updateService = false;
				}
				// The stored modes overwrite whatever modes the loaded list carries.
				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();
				newList = Audio230331_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// A freshly loaded list is saved again, unlike an expanded one, whose expand
					// request already asks the manager to save it.
					savePlaylistFile();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved list, expansion from the resource arrays begins.
				expandPlaylist();
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				updateService = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					updateService = false;
				}
				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();
				newList = Audio230331_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spin stops whether or not the manager supplied a list.
				stopRefreshSpin();
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.broadcast.ERROR".equals(action)) {
				resultText = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
				if (resultText != null) {
					// STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING changes
					// anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(resultText);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Callers assign playlist = newList before calling, so isEqualTo compares the service
	 * list with the new list. A service list that is neither the same nor matching is left
	 * untouched and keeps playing. Otherwise the new list selects the service's current track: the
	 * service index when it still points at that item, else a lookup by item, then by uri. A track
	 * found by neither leaves the index unchanged. The service's playback state is copied over,
	 * and the service gets the new list, also when it had none.
	 */
	private void syncServicePlaylist(Playlist newList) {
		Playlist servicePlaylist;
		AudioItem current;
		int index;

		if (audioService != null && newList != null) {
			servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newList)) {
						return;
					}
					// keep the track the service is on selected in the new list
					index = servicePlaylist.getCurrentIndex();
					// The service index is trusted only if it still points at the service's
					// current item. For example, index 3 holding a different item than the one
					// playing forces a lookup of that item in the new list, first by item and then
					// by uri.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						current = audioService.getCurrentItem();
						if (current != null) {
							index = newList.indexOf(current);
							if (index == -1) {
								index = newList.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The playback state is copied even when the two lists were already equal.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Registers a list built with this screen's id, modes and class name with the manager, but
	 * without the track arrays; the arrays travel in the intent as resource ids. The manager is
	 * asked to save after expanding, and the spin starts.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio230331_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio230331/playlist_712534_617121_230331";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		Audio230331_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230331_track_files);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230331_track_titles);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230331_track_descriptions);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230331_track_types);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230331_playlist.json");
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpin();
	}

	/**
	 * Creates the adapter on first use and later only swaps in the current list. It scrolls to the
	 * saved row, then makes the same first-track autoplay check as onServiceConnected, whichever
	 * of the two runs with both the list and the service present.
	 */
	private void refreshPlaylistView() {
		SharedPreferences prefs;
		int listIndex;
		boolean playlistsMatch;

		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio230331));
		} else {
			PlaylistAdapter adp = (PlaylistAdapter)recyclerView.getAdapter();

			if (adp != null) {
				adp.setPlaylist(playlist);
			}
		}
		// getPreferences uses this activity's own file, separate from getPrefs; listIndex is
		// written by savePlaybackState.
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (needsInitialLoad && playlist != null && audioService != null) {
			playlistsMatch = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
				playTrack(0);
			}
			needsInitialLoad = false;
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an
	 * expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.action.LOAD", null, this, Audio230331_PlaylistManager.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230331_playlist.json");
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Named file holding the PLAYLIST_MODE and REPEAT_MODE values.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, which defaults to OFF, and throws on a stored name that matches no
	 * constant. The playlist, service and OFF fallbacks apply only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode;
		SharedPreferences prefs;
		String modeName;

		mode = null;

		prefs = getPrefs();
		if (prefs != null) {
			modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode;
		SharedPreferences prefs;
		String modeName;

		mode = null;

		prefs = getPrefs();
		if (prefs != null) {
			modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, and, when a list exists, its playback
	 * state and current index.
	 */
	private void savePlaybackState() {
		int listIndex;
		SharedPreferences prefs;
		SharedPreferences.Editor ed;

		if (layoutManager == null) return;

		listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			ed = prefs.edit();
			if (ed != null) {
				ed.putInt("listIndex", listIndex);
				if (playlist != null) {
					ed.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
					ed.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	/**
	 * Share stays only when shareInMenu is set. Refresh stays only when needRefreshAction is set,
	 * and a spin requested before now starts once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		MenuItem item;

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshSpin();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Shuffle entries leave handled false, so they are also passed to the superclass and its
	 * result is returned; the repeat entries count as handled only when a list exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		int id;
		String title = null;
		boolean handled = false;

		id = item.getItemId();
		switch (id) {
			case R.id.share:
				// share
				title = getCurrentTrackInfo();
				if (title.length() == 0) {
					title = getString(R.string.listening_to, AppColors.getLabel(this, defaultNameIndex));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// This entry shows the no_current_track message in all cases.
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Refresh saves the list position first, then expands the list again.
			case R.id.refresh:
				handled = true;
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * A prepared service supplies the now-playing text, unless it is empty or no_track, plus the
	 * current item's URL. Otherwise the playlist's current item is used, and with neither the
	 * result is "".
	 */
	private String getCurrentTrackInfo() {
		String title;
		String info;

		info = "";
		if (audioService != null && audioService.isPrepared()) {
			title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				info = getString(R.string.listening_to, title);
			}
			AudioItem current = audioService.getCurrentItem();
			if (current != null && current.hasUrl()) {
				if (info.length() > 0) info += " ";
				info += current.uri;
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			info = buildNowPlayingText(playlist.getCurrentItem());
		}
		return info;
	}

	/**
	 * Looks the bar up again each time, enables it only while the service plays this list, sets
	 * the maximum to the duration and the times from the position. It posts the once-a-second
	 * updater while playing. The title is rewritten only when titleView was cleared.
	 */
	private void updateSeekBar() {
		String timeText;

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					timeText = TimeFormatter.format(pos);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);
				pos = audioService.getDuration();
				timeText = pos != -1 ? TimeFormatter.format(pos) : "0:00";
				setTotalTimeText(timeText);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					// Only user drags seek, and only while the service is still on this list; the
					// time text follows the drag either way.
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
			});
			updatePlayButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Selects the index, then starts the service's play action for it with autoplay off. titleView
	 * is cleared so updateSeekBar writes the new title; an unbound service is bound with the same
	 * intent. The adapter must exist, since the item is read from it.
	 */
	private void playTrack(int trackIndex) {
		PlaylistAdapter adapter;
		AudioItem item;
		Intent intent;

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				titleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * False whenever the service or the list is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean matched;

		matched = false;
		if (audioService != null && playlist != null) {
			matched = playlist.matches(audioService.getPlaylist());
		}
		return matched;
	}

	/**
	 * statusText is updated even when the title view cannot be found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The manager saves the list it holds, so the current list is handed over before the SAVE
	 * intent starts.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230331.PlaylistManager.action.SAVE", null, this, Audio230331_PlaylistManager.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230331_playlist.json");
		Audio230331_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A colour of -1 leaves the control bar background alone; gradientColor goes to
	 * applyThemeColors, where -1 means using the theme's accent.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int gradientColor) {
		LinearLayout tb;

		if (color != -1) {
			toolbarColor = color;
			tb = (LinearLayout)findViewById(R.id.music_controls);
			if (tb != null) {
				tb.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(gradientColor);
	}
}
