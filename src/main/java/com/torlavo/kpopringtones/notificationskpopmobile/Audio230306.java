/*
 * Runs a screen that lists a playlist of audio tracks, drives playback through a bound
 * AudioService, and lets the user set a track as ringtone, notification or alarm sound, share it,
 * or view its metadata. The playlist is either built at once from array resources or loaded and
 * expanded by Audio230306_PlaylistManager, which answers through broadcasts handled by
 * PlaylistManagerReceiver. Service bindings and receivers are set up in onStart and torn down in
 * onStop, and most controls first check whether the service is playing this activity's playlist
 * before sending it commands. Track info uses two dialogs: the progress dialog starts a background
 * metadata task, and the task's result fills the trackInfo fields and opens the info dialog.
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

/**
 * One instance serves as the click listener for the music controls and as both PlaylistAdapter
 * listeners, which is why refreshPlaylistView passes this three times when it creates the adapter.
 */
public class Audio230306 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static and shared by every instance of the activity; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * A value of -1 means no color index has been chosen yet, and onCreate replaces it with the
	 * default from AppColors. The share actions pass it to AppColors.getLabel when they have no
	 * track text of their own.
	 */
	int colorIndex = -1;

	/**
	 * Set only by onToolbarSwatchReady, and only when the swatch color is not -1; it becomes the
	 * background of the music control bar.
	 */
	private int toolbarColor;
	/**
	 * Both colors are overwritten by applyToolbarTheme. The primary color tints the play, pause,
	 * previous and next buttons and the text views, and the accent color tints the shuffle and
	 * repeat indicators when they are off.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	/**
	 * True while the track info dialog (id 2) is open. Its OK and cancel handlers clear it, and it
	 * is saved with the instance state. When true on recreation, onCreate passes a maximum age of
	 * 0 when it loads the playlist.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * These fields hold what the info dialog shows. They are saved and restored with the instance
	 * state so that onPrepareDialog can fill the dialog again after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched. A non-null value means the progress dialog (id 3)
	 * is active. It is saved as a parcelable so that onCreate knows a fetch was running.
	 */
	AudioItem pendingItem;

	/**
	 * Restored from the bundle key "LastBad7Html". isNewHtml treats a uri equal to this value as
	 * not new, so a live item with that uri shows empty stream info without starting a
	 * StreamMetadataTask.
	 */
	volatile String lastErrorHtml;

	/**
	 * The metadata task that is running, kept so that cancelling the progress dialog or destroying
	 * the activity can cancel it.
	 */
	TrackInfoTask metadataTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's own copy of the playlist. After the service connects, onServiceConnected may
	 * replace it with the service's instance when both hold the same tracks.
	 */
	private Playlist playlist;
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True only when the activity is created without saved state. Whichever happens second, the
	 * service connecting or the playlist view refreshing, decides once whether to start track 0
	 * and then clears the flag.
	 */
	private boolean playlistNeedsLoad;
	/**
	 * Whether the options menu keeps its refresh item. It is true when the playlist is expandable,
	 * because only then can a refresh expand it again.
	 */
	private boolean needsRefreshAction;
	private LoadTask pendingTask;
	private boolean retainingNonConfigInstance;
	/**
	 * Null whenever the refresh item was removed or the menu has not been created yet.
	 * startRefreshAnimation then falls back to setting progressPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested before the menu existed. onCreateOptionsMenu replays
	 * it once refreshMenuItem is found.
	 */
	private boolean progressPending;

	/**
	 * Play and pause share one slot on screen. updatePlayPauseButtons shows exactly one of them.
	 */
	private ImageButton pauseButton;
	private ImageButton playButton;
	/**
	 * The text last given to setTrackTitle. It is saved across recreation and compared against the
	 * no_track string by the state receiver.
	 */
	private String statusText;

	/**
	 * These views are looked up lazily. onStop and playTrack null some of them so that the next
	 * call looks them up again.
	 */
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Hold a ringtone request while permission dialogs or the write settings screen are shown; -1
	 * means nothing is pending. The type is 1 for ringtone, 2 for notification and 3 for alarm,
	 * matching the context menu groups.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Replaced in onStart by the value read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so quick repeated taps replace its text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;

	private boolean serviceBound = false;
	/**
	 * Set while a bindService call is outstanding, so that onStart does not bind twice before the
	 * connection arrives. onStop resets both flags after unbinding.
	 */
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	/**
	 * Connection to the playback service. On connect it reconciles the activity's playlist with
	 * the service's playlist and may start the first track.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service through serviceRef, so the service instance is taken
			// from the reference rather than from the binder itself.
			final ServiceBinder binder = (ServiceBinder)service;
			// The binder holds the service through serviceRef; the cast assumes the bound
			// service is an AudioService.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// audioService must be assigned before this call, because updateSeekBar enables the
			// bar only when that service is playing this playlist.
			updateSeekBar();

			// A service that is already paused shows the current time blinking, just as a Paused
			// broadcast would.
			if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Checks the state of the service and updates the view accordingly.
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					// If service's playlist has no tracks, assign ours to it.
					audioService.setPlaylist(playlist);
					// The service is given the activity's playlist with startIndex reset and auto
					// play off, the same reset that playTrack performs.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if(playlist.matches(servicePlaylist)) { // Same tracks: adopt the service's playlist.
					// Adopting the service's instance makes the activity and the service share one
					// current index and playback state. The adapter is repointed so that its rows
					// follow that state.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// If our playlist was just loaded, start the service on its first track.
				if(playlistNeedsLoad) {
					// This covers a playlist that was ready before the service connected;
					// refreshPlaylistView covers the reverse order, with the same check.
					if(audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						// Playback begins only when the service is stopped, or when it is paused
						// on a different list; a paused session on this same list is left as it
						// is.
						playTrack(0);
					}
					playlistNeedsLoad = false;
				}
			}
			// Refreshed after the playlist may have changed, because the mode loaders fall back to
			// the playlist and then to the service.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared here; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Connection to the cache service. The background cache sync and the cache context actions
	 * call the service directly while it is bound.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			// Each time the cache service connects, it is handed this activity's cache file name.
			cacheService.requestSave("Audio230306_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Losing the cache service also drops pendingTask.
			pendingTask = null;
		}
	};

	/**
	 * Cancelled and cleared in onStop. Its loop checks isCancelled on every item, so a cancel ends
	 * the pass early.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * These switches decide which context menu entries are added and which selections are acted
	 * on. With share off, group 4 is neither offered nor handled.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareMenuVisible = false;
	/**
	 * Toggled by the blinker on each tick to alternate the visibility of the current time.
	 */
	private boolean blinkVisible = false;

	/**
	 * Builds the controls, restores saved dialog and refresh state, and then either builds the
	 * playlist from resources or asks the playlist manager to load it, unless a load is already
	 * running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio230306_activity_title);

		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			// Setting NO_ID as the inflated id lets the inflated root keep the id from its own
			// layout. A null result hides the stub.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if(inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up after the stub is inflated because they live in the inflated
		// controls. Each lookup is null-checked in case the layout lacks that button.
		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) playButton.setOnClickListener(this);
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if(imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.next);
		if(imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(imageButton != null) imageButton.setOnClickListener(this);

		// The recycler is required: it is used without a null check here and in
		// refreshPlaylistView and playTrack.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(colorIndex == -1) {
			colorIndex = AppColors.getDefaultColor(this);
		}

		// Set when a metadata fetch was in progress at the time the state was saved. Like
		// showingTrackInfo, it makes the playlist load use a maximum age of 0.
		boolean showInfoInActivityResult = false;

		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null) {
				showInfoInActivityResult = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			// A refresh animation that was waiting for the menu is carried across recreation.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start, with no saved state, may start playback automatically once the
		// playlist is ready.
		playlistNeedsLoad = savedInstanceState == null;
		// If the manager is not already loading, this either starts a load or builds the list now.
		// If it is loading, the result arrives later through PlaylistManagerReceiver.
		if(!Audio230306_PlaylistManager.isLoading(this)) {
			// isExpandable looks at the track type and file arrays to decide whether the list
			// needs the manager service to expand it.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio230306_track_types, R.array.Audio230306_track_files);
			if(playlistExpandable) {
				needsRefreshAction = true;
				long maximumAge = 0;
				if(!showingTrackInfo && !showInfoInActivityResult) {
					// With no info dialog involved, the maximum age is one day: 24 × 60 × 60 ×
					// 1000 = 86,400,000 ms. Otherwise 0 is passed.
					maximumAge = 24 * 60 * 60 * 1000;
				}
				loadPlaylistService(maximumAge);
			} else {
				// Not expandable, simply create playlist from array resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Uses the same id as expandPlaylist, so that playlists built by either path can
				// be matched.
				expander.id = "Audio230306/playlist_712534_617121_230306";
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio230306_track_files, R.array.Audio230306_track_titles, R.array.Audio230306_track_descriptions, R.array.Audio230306_track_types);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				// The shuffle and repeat modes come from the saved preferences, not from the
				// resources.
				tracksExpander.shuffleMode = loadPlaylistMode();
				tracksExpander.repeatMode = loadRepeatMode();
				tracksExpander.className = getClass().getName();
				playlist = tracksExpander.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start, expandability is computed now. After recreation the restored value
			// is kept.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio230306_track_types, R.array.Audio230306_track_files);
				needsRefreshAction = playlistExpandable;
			}
			if(Audio230306_PlaylistManager.isExpanding(this)) {
				// Because the options menu does not exist yet at this point, this only sets
				// progressPending, and onCreateOptionsMenu starts the animation later.
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			// Records the rotation at creation in the field declared further down.
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyToolbarTheme take the color from the toolbar theme.
		// onToolbarSwatchReady may apply a color again later.
		applyToolbarTheme(-1); // -1 means use the theme's color
	}

	/**
	 * A row tap plays that row. Negative positions, such as a row without a valid adapter
	 * position, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if(position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the track position, which is
	 * how onContextItemSelected knows both. Nothing is added when the playlist is missing or the
	 * position is out of range.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires the device to have telephony; see isPhoneCapable.
			if(ringtoneAllowed && isPhoneCapable()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareAllowed) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Pins the share action when it is enabled and keeps the refresh action only for an expandable
	 * playlist. If a refresh was requested before the menu existed, the animation starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// startRefreshAnimation can now expand the item, and it clears progressPending.
			if(progressPending) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu is shown, so the checked shuffle and repeat entries always reflect
	 * the saved preferences rather than the playlist's own fields.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				// Any mode other than ONE_TRACK or ALL_TRACKS leaves the "off" entry checked.
				switch(repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if(checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The item id is the track position set in onCreateContextMenu, and an id of -1 goes straight
	 * to super. Each handled group returns true, even when its action is disabled, so that super
	 * does not receive the selection.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if(id != -1) {
			switch(menuItem.getGroupId()) {
				// Groups 1 to 3 share one flow. If the app may not write system settings, the user
				// is first sent to grant that; otherwise the flow moves on to the storage
				// permission step. The group number travels on as the request type.
				case 1: // Selected Ringtone
					if(ringtoneAllowed) {
						if(canWriteSettings()) {
							requestStorageAndSet(1, id);
						} else {
							requestWriteSettings(1, id);
						}
					}
					return true;
				case 2: // Selected Notification Sound
					if(notificationAllowed) {
						if(canWriteSettings()) {
							requestStorageAndSet(2, id);
						} else {
							requestWriteSettings(2, id);
						}
					}
					return true;
				case 3: // Selected Alarm Sound
					if(alarmAllowed) {
						if(canWriteSettings()) {
							requestStorageAndSet(3, id);
						} else {
							requestWriteSettings(3, id);
						}
					}
					return true;
				// Shares text built from the selected track. When the built text is empty, the
				// label for colorIndex is used instead. A missing item or playlist only shows a
				// toast.
				case 4: { // Selected Share
					if(shareAllowed) {
						Intent iShare = null;
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if(audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								if(nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AppColors.getLabel(this, colorIndex));
								}
								iShare = new Intent(Intent.ACTION_SEND);
								iShare.setType("text/plain");
								iShare.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(iShare != null) {
							startActivity(iShare);
							return true;
						}
					}
					return true;
				}
				// Records the item and opens the progress dialog. onPrepareDialog then starts the
				// matching metadata task.
				case 6: // Selected Track Info
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null) {
							audioItem.type.isLive();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					return true;
				// Live streams and items that cannot be cached are skipped. When the cache service
				// is bound it is called directly; otherwise a DOWNLOAD intent carrying the uri and
				// the auto play flag is sent to start it.
				case 11: // Selected Cache download + auto play
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) { // Streams can't be cached
							if(cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
								startService(intent);
							}
							// The break leads to the shared analytics calls below and then returns
							// true.
							break;
						}
					}
					return true;
				// The same flow as group 11, but with auto play off.
				case 12: // Selected Cache download without auto play
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) { // Streams can't be cached
							if(cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					return true;
				// Cancelling a download needs the bound cache service; without it nothing happens.
				case 13: // Selected Cache remove
					if(playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;
				case 14:
				// Both groups play the chosen track and then fall through to the shared return.
				case 15:
					playTrack(id);
					break;
				case 16: // Selected pause of the clicked track
					// Pausing acts only when the service is playing this playlist and the chosen
					// row is its current track. Otherwise the selection is consumed with no
					// effect.
					if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent iPauseClickedTrack = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(iPauseClickedTrack);
					}
					return true;
				case 17: // Selected stop of the clicked track
					if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent iStopClickedTrack = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(iStopClickedTrack);
					}
					return true;
				// For the current track of this playlist, the service seeks to 0 and the cache
				// version is reset to 0. For any other row, only the cache version is reset, and
				// only when the cache service is bound. The list is redrawn only if something
				// changed.
				case 18: { // Selected rewind of this item
					if(audioService != null && playlist != null) {
						boolean updated = false;
						if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if(cacheService != null) {
								cacheService.setItemVersion(playlist.getUri(id), 0);
							}
							updated = true;
						} else if(cacheService != null) {
							cacheService.setItemVersion(playlist.getUri(id), 0);
							updated = true;
						}
						if(updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				}
				// Deletes the cached copy of the file, either through the bound service or by
				// starting the service with a DELETE intent that carries the uri.
				case 19: // Selected Delete
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if(audioItem != null) {
							if(cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(menuItem);
			}
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Handles the toolbar actions. Shuffle choices leave handled false, so the result of super
	 * still decides the return value for them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent iStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(iStop);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				// Shuffle changes are applied even without a playlist; setPlaylistMode tolerates a
				// null list.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat choices take effect and count as handled only when a playlist exists.
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.refresh: {
				// Saves the scroll position and playback state first, then asks the manager to
				// rebuild the list from resources.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share: {
				String nowPlayingText = "";
				// Prefers the service's now-playing text when a track is prepared, skipping the
				// no_track placeholder, and appends the track's URL when it has one. For example,
				// the text "Song A" with uri "u" becomes the listening_to string for "Song A",
				// followed by " u".
				if(audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.hasUrl()) {
						if(nowPlayingText.length() > 0) nowPlayingText += " ";
						nowPlayingText += audioItem.uri;
					}
				} else if(playlist != null) {
					if(playlist.getCurrentIndex() != -1) {
						nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if(nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppColors.getLabel(this, colorIndex));
				}

				Intent iShare = new Intent(Intent.ACTION_SEND);
				iShare.setType("text/plain");
				iShare.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(iShare);

				handled = true;
				break;
			}
			default:
				break;
		}
		if(handled) return true;
		if(super.onOptionsItemSelected(item)) return true;
		return false;
	}

	/**
	 * Created when the activity is constructed on the main thread, so tasks and callbacks post to
	 * it to run dialog work on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Dialog 2 shows track info from the trackInfo fields. Dialog 3 is an indeterminate progress
	 * dialog shown while metadata loads.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case 2:
				// The inflated view is kept so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Both closing paths clear the flag, so the dialog is not reopened after a
						// later recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and removes the dialog so that a later
						// showDialog(3) builds it again. This happens only when a task is running.
						if(metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Called on every show, including the automatic re-show after recreation, so this is where the
	 * info dialog is filled and where the metadata fetch is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case 2:
				// Skips filling when the dialog is not meant to be showing or its view was never
				// created.
				if(!showingTrackInfo || trackInfoView == null) {
					break;
				}

				TextView text = null;
				View heading = null;
				View line = null;

				// A missing or empty title shows the track_has_no_title text rather than blank
				// space.
				text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(text != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(text != null) text.setVisibility(View.GONE);
				}

				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(text != null) text.setVisibility(View.GONE);
				}

				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(text != null) text.setVisibility(View.GONE);
				}

				// SHOUTcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(text != null) text.setVisibility(View.GONE);
				}

				// Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(heading != null) heading.setVisibility(View.VISIBLE);
					if(line != null) line.setVisibility(View.VISIBLE);
					if(text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollview != null) {
							// The scroll is posted so that it runs after the new text has been
							// laid out; scrolling earlier would be clamped to the old content
							// height.
							scrollview.post(new Runnable() {
								@Override
								public final void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(heading != null) heading.setVisibility(View.GONE);
					if(line != null) line.setVisibility(View.GONE);
					if(text != null) text.setVisibility(View.GONE);
				}
				break;
			case 3:
				final AudioItem item = pendingItem; // Respond even if screen turns
				if(item != null) {
					// Live items take the stream metadata path. If the uri equals lastErrorHtml,
					// empty stream info is shown at once and no fetch is made.
					if(item.type.isLive()) {
						if(isNewHtml(item.uri)) {
							pendingItem = item;
							StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoTask.Listener() {
								@Override
								public final void onTrackInfo(TrackInfo2 metadata) {
									showStreamInfo(item, metadata);
								}
							});
							metadataTask = streamTask;
							streamTask.execute(new String[] { item.uri });
							return;
						}
						showStreamInfo(item, TrackInfo2.empty());
						return;
					}
					// The listener below is shared by the asset and the remote task. It closes the
					// progress dialog and opens the info dialog.
					pendingItem = item;
					TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener() {
						@Override
						public final void onTrackInfo(TrackInfo2 info) {
							// TrackInfo2.empty() means nothing was found, the same as null.
							if(info == TrackInfo2.empty()) info = null;
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
							// Without found info, the title falls back to the item's title and the
							// artist, album and year become empty strings. The description is
							// taken from the item in both cases.
							trackInfoTitle = info != null ? info.title : item.title;
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};

					// Assets are opened relative to the playlist's folder. For example, folder
					// "music" with uri "a.mp3" opens "music/a.mp3", while a null or empty folder
					// opens "a.mp3" alone.
					if(item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(taskListener);
						metadataTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							return;
						} catch(IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showStreamInfo(item, TrackInfo2.empty());
									}
								});
							}
							return;
						}
					}
					// Every non-asset, non-live item is read by a FileInfoTask from its uri.
					FileInfoTask remoteTask = new FileInfoTask(taskListener);
					metadataTask = remoteTask;
					remoteTask.execute(new String[] { item.uri });
					return;
				}
				// With no pending item, such as after a cancel, the stale progress dialog is
				// removed. The removal is posted so that it runs after this callback returns.
				if(handler != null) handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * Can be called from a task callback. The fetch state is cleared at once, but the dialog
	 * changes are posted to the handler so that they run on the UI thread.
	 */
	void showStreamInfo(final AudioItem item, final TrackInfo2 metadata) {
		metadataTask = null;
		pendingItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setStreamTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With real metadata, the title gets the song title on a new paragraph. For example, item
	 * "Radio" and song "Tune" give "Radio", a blank line, then "Tune". The stream field lists the
	 * online or offline status (online when status is non-zero), the listener counts and the
	 * bitrate. Artist, album and year are always cleared.
	 */
	private void setStreamTrackInfo(AudioItem item, TrackInfo2 metadata) {
		String shoutcastText;
		if(metadata != null && metadata != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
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
	 * A null uri counts as not new, so a live item without a uri shows empty info without a fetch.
	 */
	private boolean isNewHtml(String htmlString) {
		return htmlString != null && !htmlString.equals(lastErrorHtml);
	}

	/**
	 * The request code is the ringtone type (1, 2 or 3), because requestStorageAndSet uses it as
	 * the code. On a grant, the pending track is set as that type. Every outcome, including an
	 * unrelated code, clears the pending request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			// After returning from the system write settings screen, the right is checked again.
			// If granted, the stored request moves on to the storage step; otherwise the request
			// is dropped.
			case 50: // Returned from the write settings screen
				if(canWriteSettings()) {
					if(pendingRequestType != -1 && pendingTrackIndex != -1) {
						requestStorageAndSet(pendingRequestType, pendingTrackIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Settings.System.canWrite exists only from API 23. Earlier versions grant the right at
	 * install time, so true is returned.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing telephony service is treated as capable. Only an explicit PHONE_TYPE_NONE counts
	 * as a device without a phone.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the request and then asks the user whether to open the system screen. Request code 50
	 * links that screen's result back to onActivityResult. Declining or cancelling clears the
	 * request.
	 */
	private void requestWriteSettings(final int requestType, final int position) {
		pendingRequestType = requestType;
		pendingTrackIndex = position;

		final DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI sends the user straight to this app's entry on the
						// write settings screen.
						intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
						Audio230306.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelledClick = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), dialogClick, cancelledClick);
	}

	/**
	 * Pause is shown only while playing and while the service holds this playlist. In every other
	 * case, including when another list is playing, play is shown.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPlayOrPause = isPlaying && isPlayingCurrentPlaylist();
		if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) if(showPlayOrPause) playButton.setVisibility(View.GONE); else playButton.setVisibility(View.VISIBLE);
		if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) if(showPlayOrPause) pauseButton.setVisibility(View.VISIBLE); else pauseButton.setVisibility(View.GONE);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The parent activity class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	/*** Accessory Methods ***/

	private String buildNowPlayingText(AudioItem item) {
		// For example, title "T" with artist "A" and year "Y" but no album gives "T (A, Y)", and
		// the URL follows after a space when the item has one. An item with no title uses its uri
		// alone. The result is always passed through the listening_to format.
		String nowPlayingText = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if(hasArtist || hasAlbum || hasYear) {
					title += " (";
					if(hasArtist) {
						title += artist;
						if(hasAlbum) {
							title += ", " + album;
							if(hasYear) {
								title += ", " + year;
							}
						} else {
							if(hasYear) {
								title += ", " + year;
							}
						}
					} else {
						if(hasAlbum) {
							title += album;
							if(hasYear) {
								title += ", " + year;
							}
						} else {
							if(hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				if(item.hasUrl()) {
					nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					nowPlayingText = title;
				}
			} else if(item.uri != null && item.uri.length() > 0) {
				nowPlayingText = item.uri;
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	private void requestStorageAndSet(final int ringtoneType, final int position) {
		// The request is recorded first, because the rationale dialog and the permission result
		// read it back later.
		this.pendingRequestType = ringtoneType;
		this.pendingTrackIndex = position;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale is due, an explanation is shown before the system
			// prompt. Otherwise the prompt is requested directly, using the ringtone type as the
			// request code.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestType still holds the ringtoneType set on entry, so
								// the request code matches what onRequestPermissionsResult
								// expects.
								ActivityCompat.requestPermissions(Audio230306.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelledClick = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), dialogClick, cancelledClick);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		} else {
			// With storage already granted, the ringtone is set immediately and the request is
			// cleared.
			switch(ringtoneType) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the button id it receives. The
	 * cancel listener covers a back press or a tap outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelledListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelledListener).create().show();
	}

	/**
	 * Asks the manager service to load the saved playlist file, discarding copies older than
	 * maximumAge. The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistService(long maximumAge) {
		Intent iLoadPlaylist = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.action.LOAD", null, this, Audio230306_PlaylistManager.class);
		iLoadPlaylist.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230306_playlist.json");
		iLoadPlaylist.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
		startService(iLoadPlaylist);
	}

	/**
	 * Hands the given playlist to the service, keeping the service's current track and state when the service plays the same tracks.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Does nothing until the service is bound. A service with no playlist simply receives the
		// new one.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				if(!servicePlaylist.isEqualTo(playlist)) {
					// If the service is playing a list with different tracks, it keeps its own
					// list and the new list is not handed over.
					if(!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only when it points at the item the
					// service reports as current. Otherwise the new list is searched by item, then
					// by uri.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if(serviceItem != null) {
							currentIndex = newPlaylist.indexOf(serviceItem);
							if(currentIndex == -1) { // In case only the file name matches
								currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1, or any out-of-range value, leaves the new list's current
					// index unchanged.
					if(newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copying the service's playback state lets the rows show the right play or pause
				// state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Routes each control button. Play, pause and stop go to the service. Previous and next act on
	 * the service only while it is playing this playlist.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					// Play hands the activity's list to the service and starts at its current
					// index, or at 0 when no playlist exists.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent iStartPlaying = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					iStartPlaying.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					iStartPlaying.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
					startService(iStartPlaying);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					Intent iPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(iPause);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					Intent iStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(iStop);
				}
			} else if(id == R.id.prev) {
				if(isPlayingCurrentPlaylist()) { // Only control the service when it is playing this playlist
					Intent iPrevious = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(iPrevious);
				} else if(playlist != null) { // Otherwise just change the track in our copy of the playlist.
					// When the service is busy with another list, only the local current index
					// moves, and the list is redrawn to show it.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isPlayingCurrentPlaylist()) { // Only control the service when it is playing this playlist
					Intent iNext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(iNext);
				} else if(playlist != null) { // Otherwise just change the track in our copy of the playlist.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode playlistMode = loadPlaylistMode();
				// Toggles between sequential and shuffle, showing a toast that names the new
				// state.
				if(playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Repeat cycles in a fixed order: OFF, then ONE_TRACK, then ALL_TRACKS, then back
				// to OFF.
				switch(repeatMode) {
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

	/**
	 * A background pass that brings cache entries in line with playback: it clears flags on
	 * entries whose file is not usable, starts queued downloads, and updates the playing state.
	 * The activity field must be set before execute, because doInBackground dereferences it
	 * without a check.
	 */
	final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
		Audio230306 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if(currentPlaylist != null && activity.cacheService != null) {
				final boolean cacheEnabled = CachePreferences.isCacheEnabled();
				final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				// With a bound playback service, the full reconciliation runs; without one, only
				// the flag cleanup below runs.
				if(activity.audioService != null) {
					final boolean compatible = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, currentItem is AudioItem.empty(), and
					// isCurrentItem comes from matching each row against it.
					final AudioItem currentItem = compatible ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = activity.playlist.size();
					for(int i=0; i<size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							final String keyUri = item.uri;
							final boolean isCurrentItem = item.matches(currentItem);
							if(activity.cacheService.contains(keyUri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(keyUri);
								// A flagged entry loses its flag when caching is disabled or its
								// file is not on disk.
								if(cacheItem.flagged && !(cacheEnabled && activity.isCachedFileAvailable(keyUri))) {
									activity.cacheService.setFlag(keyUri, false);
									changed = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries are downloaded only when auto download is on, and
								// only for cacheable, non-live items, with auto play off.
								if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if(item.isCacheable() && !item.type.isLive()) { // Streams can't be cached
										activity.cacheService.download(item.uri, false, false);
									}
								} else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!compatible || !isCurrentItem)) {
									activity.cacheService.setStatus(keyUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item is marked STREAMING or PLAYING while it
							// plays, or PAUSED while it is paused.
							if(compatible && isCurrentItem) {
								if(activity.audioService.isPlaying()) {
									activity.cacheService.setStatus(keyUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								} else if(activity.audioService.isPaused()) {
									activity.cacheService.setStatus(keyUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					final int size = activity.playlist.size();
					for(int i=0; i<size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							final String keyUri = item.uri;
							if(activity.cacheService.contains(keyUri) && activity.cacheService.getItem(keyUri).flagged && !(cacheEnabled && activity.isCachedFileAvailable(keyUri))) {
								activity.cacheService.setFlag(keyUri, false);
								changed = true;
							}
						}
					}
				}
			}
			// The result is boxed because the task's result type is Object. onPostExecute unboxes
			// it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final boolean changed = ((Boolean)result).booleanValue();
			// The adapter is redrawn only when a pass that was not cancelled actually changed an
			// entry.
			if(!isCancelled() && changed) {
				if(activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Turns playback service broadcasts into updates to the controls and the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// All broadcasts are ignored unless the service is playing this activity's playlist,
			// so another list's playback cannot change these controls.
			if(!isPlayingCurrentPlaylist()) return;

			if("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
				intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);

				// The state extra must be the name of a PlaybackState constant. An unknown name
				// makes Enum.valueOf throw IllegalArgumentException.
				AudioService.PlaybackState svc_state = AudioService.PlaybackState.valueOf(state);
				switch(svc_state) {
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// While preparing, the pause button is shown and the position is reset to
						// 0:00 until playback reports a position.
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						// On stop, the title is cleared unless it already shows the no_track text.
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if(statusText != null) {
							// Erase current Now Playing text unless it says Not Playing.
							if(!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					case Playing:
						// updateSeekBar reads the new duration and restarts the one-second
						// progress polling.
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						// While paused, the play button returns and the current time blinks.
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Redraw the RecyclerView to reflect the change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			} else if("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// The position extra is in milliseconds, the same unit as the seek bar's
					// maximum, which is set from getDuration.
					final int broadcastMillisEllapsed = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
					seekBar.setProgress(broadcastMillisEllapsed);
					setCurrentTime(TimeFormatter.format(broadcastMillisEllapsed));
				}
			} else if("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no_track string. A non-empty text is blanked while the
				// service is stopped, unless the current title is the no_track string.
				if(nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if(audioService != null) {
					// Erase current Now Playing text unless it says Not Playing.
					if(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if(statusText != null) {
							if(!statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}

				setTrackTitle(nowPlayingText);
			} else if(!"com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)
					&& "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
				// Service errors replace the track title with the error message, if one was sent.
				final String errorMessage = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(!"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * The playlist is passed through the manager's static setter before the SAVE intent, because
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent iSavePlaylist = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.action.SAVE", null, this, Audio230306_PlaylistManager.class);
		iSavePlaylist.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230306_playlist.json");
		Audio230306_PlaylistManager.setPlaylist(playlist);
		startService(iSavePlaylist);
	}

	/**
	 * Handles the manager's results: a loaded or expanded list replaces the activity's list, a
	 * failed load triggers an expand, and an expand error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so this compares the service's
				// list with the old list. A service without a list counts as playing this list.
				boolean isPlayingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

				Playlist loadedList = Audio230306_PlaylistManager.getPlaylist();
				if(loadedList != null) {
					playlist = loadedList;
					// The saved shuffle and repeat preferences override whatever modes the loaded
					// file contained.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// A freshly loaded list is saved again straight away, through the manager.
					savePlaylist();
					if(isPlayingThisList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// Restores the blinking time when the service is already paused on this list.
					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if("com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded is rebuilt from resources by expanding it.
				expandPlaylist();
			} else if("com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

				Playlist newList = Audio230306_PlaylistManager.getPlaylist();
				if(newList != null) {
					// Handled like a loaded list, but not saved here: expandPlaylist asks the
					// manager to save after expanding.
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if(playingThisList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if(!"com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
				if(status != null) {
					// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// leads to an action, which is stopping the refresh animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's playback state and current track. These go into this activity's own preferences,
	 * and refreshPlaylistView reads listIndex back. commit writes synchronously.
	 */
	private void savePlaybackState() {
		if(layoutManager != null) {
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(currentIndex == -1) currentIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", currentIndex);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The display rotation recorded in onCreate, or -1 when no display was available.
	 */
	private int displayRotation = -1;

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The scroll position is saved on every pause, so it survives even if the process is killed
	 * afterwards.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingNonConfigInstance = false;
	}

	/**
	 * When returning to an expandable list, the manager's last status decides the next step:
	 * EXPANDED expands again, and SAVED reloads the file with a one-day maximum age (86,400,000
	 * ms).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio230306_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED) {
				loadPlaylistService(86400000L);
			}
		}
	}

	/**
	 * Stops the blinker and cancels any running metadata fetch, so that its callback does not
	 * touch dialogs of a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinker.stop();
		if(metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the configuration change; onPause resets the flag.
		retainingNonConfigInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Polls the service position once a second while it plays. Each run posts itself again on the
	 * seek bar, and polling ends on the first run that finds playback stopped. A position of -1
	 * shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					final int broadcastMillisEllapsed = audioService.getPosition();
					if(broadcastMillisEllapsed != -1) {
						seekBar.setProgress(broadcastMillisEllapsed);
						setCurrentTime(TimeFormatter.format(broadcastMillisEllapsed));
					} else {
						seekBar.setProgress(broadcastMillisEllapsed);
						setCurrentTime("0:00");
					}

					boolean isPlaying = audioService.isPlaying();
					if(isPlaying) {
						// Keep updating the seekbar until playback stops.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the visibility of the current time view, giving a blinking display while
	 * playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Blink the current time by toggling its visibility on each call.
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking() {
		if(blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stopping forces the time visible, because the toggle may have left it hidden mid-blink.
	 */
	private void stopBlinking() {
		if(blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The central test used throughout this class: the service is bound, a playlist exists, and
	 * the service's list matches it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * A cached file counts as available only when the cache service is bound, the uri is non-empty
	 * and the file exists at the path the service reports.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Requires mounted external storage. Live streams are refused, and so is the ringtone type on
	 * a device without telephony. Otherwise SetRingtoneService receives the item, the playlist
	 * folder and the type.
	 */
	private void setRingtone(final int position, final int type) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if(item != null) {
					if(item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if(!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent iSetRingtone = new Intent(this, SetRingtoneService.class);
						iSetRingtone.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
						iSetRingtone.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						iSetRingtone.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", type);
						startService(iSetRingtone);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used in this class; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private void showToast(String text) {
		if(text != null && text.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the service and the local list, updates the icon and persists it under
	 * REPEAT_MODE in the app-wide preferences, where loadRepeatMode reads it back. An empty or
	 * null toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toast) {
		if(audioService != null) {
			audioService.setRepeatMode(repeat); // Sends change to the service.
		}
		if(playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIcon(repeat);

		// Save preference to disk, which will persist if the app is killed while paused or stopped.
		SharedPreferences prefs = getAppPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if(toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Repeat off uses the accent tint. Repeat one switches to the repeat_one icon, and repeat all
	 * uses the plain repeat icon; both use the primary tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeat) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if(view != null) {
			switch(repeat) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(loadPlaylistMode());
		updateRepeatIcon(loadRepeatMode());
	}

	/**
	 * Also records the text in statusText, which is saved across recreation and checked by the
	 * state receiver.
	 */
	private void setTrackTitle(String value) {
		statusText = value;
		if(titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null) {
			titleView.setText(value);
		}
	}

	private void setTotalTime(String value) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	private void resetSeekBar() {
		if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Looks the seek bar up again on every call, because onStop nulls it. It is enabled only while
	 * the service holds this playlist; it is then synced to the service's duration and position,
	 * and polling starts if the service is playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// A null titleView, as left by playTrack or onStop, is the signal to refresh
					// the title from the service.
					if(titleView == null) setTrackTitle(audioService.getNowPlayingText());

					// Sync the seek bar with the service.
					String currentText = null;
					int currentMsecs = audioService.getPosition();
					// A position of -1 from the service shows as 0:00 with the bar at 0.
					if(currentMsecs != -1) {
						seekBar.setProgress(currentMsecs);
						currentText = TimeFormatter.format(currentMsecs);
					} else {
						seekBar.setProgress(0);
						currentText = "0:00";
					}
					setCurrentTime(currentText);

					int totalMsecs = audioService.getDuration();
					setTotalTime(totalMsecs != -1 ? TimeFormatter.format(totalMsecs) : "0:00");

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each call. Only user drags seek, and only when the
				// service is playing this playlist; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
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

	private void setCurrentTime(String value) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	/**
	 * Saves the dialog and refresh state that onCreate restores. The info dialog's scroll offset
	 * is read from its live view, and only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binds the playback and cache services and registers the three receivers. Each receiver is
	 * registered only when its field is null, and onStop nulls them, so every start registers
	 * afresh.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// The START action with player type 0 is bound with BIND_AUTO_CREATE, so binding
			// creates the service if it is not running.
			Intent iService = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
			iService.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
			bindService(iService, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) registerReceiver(audioReceiver, filter);
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
		}
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) registerReceiver(playlistReceiver, filter);
		}
		// Brings the play and pause state up to date with anything that changed while the activity
		// was stopped.
		updateSeekBar(); // Reflect any change to Play/Pause status.
	}

	/**
	 * Places an empty playlist carrying the id and modes in the manager's holder, then asks the
	 * manager to fill it from the track arrays and save it to the playlist file. The answer
	 * arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent iExpand = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio230306_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio230306/playlist_712534_617121_230306";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadPlaylistMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		Audio230306_PlaylistManager.setPlaylist(builder.build());
		iExpand.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230306_track_files);
		iExpand.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230306_track_titles);
		iExpand.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230306_track_descriptions);
		iExpand.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230306_track_types);
		iExpand.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230306_playlist.json");
		iExpand.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(iExpand);
		startRefreshAnimation();
	}

	/**
	 * If the refresh item exists, its action view is expanded as the progress indicator. Otherwise
	 * the request is kept in progressPending for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * The first call creates the adapter, and later calls only swap in the new playlist. The saved
	 * list position is then restored, and on a fresh start track 0 may be started.
	 */
	private void refreshPlaylistView() {
		if(recyclerView == null) return;

		final boolean firstPass = recyclerView.getAdapter() == null;
		if(firstPass) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio230306));
		} else {
			PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(recyclerAdapter != null) {
				recyclerAdapter.setPlaylist(playlist);
			}
		}

		// Restore the list position saved in savePlaybackState().
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if(layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if(playlistNeedsLoad && playlist != null && audioService != null) {
			boolean isPlayingThisList = playlist.matches(audioService.getPlaylist());
			// Start the first track if the service is stopped, or paused on another playlist.
			if(audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList)) {
				playTrack(0);
			}
			playlistNeedsLoad = false;
		}
	}

	/**
	 * Selects the track in the local list and, when the adapter has that row and the service is
	 * bound, hands the list to the service and sends play with the index. If the connection was
	 * lost, the same intent is used to bind again, and the seek bar waits for onServiceConnected.
	 */
	private void playTrack(int index) {
		if(playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent iStartClickedTrack = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			iStartClickedTrack.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
			startService(iStartClickedTrack);
			// Nulling titleView makes the next updateSeekBar take the new track's title from the
			// service.
			titleView = null;
			if(!serviceBound) {
				serviceBindRequested = true;
				bindService(iStartClickedTrack, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	/**
	 * Undoes onStart: saves an expandable list unless the manager is already saving, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and drops the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if(playlistExpandable && !Audio230306_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Loads the shuffle mode from shared preferences, falling back to the playlist, the service or SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadPlaylistMode() {
		// Prefers the value stored under PLAYLIST_MODE, defaulting to SEQUENTIAL. A stored name
		// that matches no constant makes valueOf throw, and the fallbacks below run only when the
		// preferences object is null.
		SharedPreferences prefs = getAppPrefs();
		Playlist.ShuffleMode playlistMode = null;
		if(prefs != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(playlistMode == null) {
			if(playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if(audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Loads the repeat mode from shared preferences, falling back to the playlist, the service or OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		// Reads REPEAT_MODE with OFF as the default; the same valueOf rule as for the shuffle mode
		// applies.
		SharedPreferences prefs = getAppPrefs();
		Playlist.RepeatMode mode = null;
		if(prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			} else if(audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Shuffles the local list when switching to SHUFFLE. The service's list follows the mode, but
	 * it is shuffled only when its order differs from the local list, so an adopted shared list is
	 * not shuffled twice. The mode is then saved under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode; // The service's playlist must follow as well.
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				if(playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Save preference to disk, which will persist if the app is killed while paused or stopped.
		SharedPreferences prefs = getAppPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Sequential resets the shuffle icon with the accent tint. SHUFFLE changes only the tint to
	 * the primary color and keeps the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(view != null) {
			switch(mode) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the primary and accent colors to the music control views.
	 * @param toolbarColor Color to use as primary color, or -1 to take it from the toolbar theme.
	 */
	private void applyToolbarTheme(int toolbarColor) {
		// A -1 argument takes the text color of the toolbar theme; if that theme attribute is
		// missing, the primary color stays as it was. The accent is the theme's inactive shade of
		// the primary color, or the primary color itself when there is no toolbar theme.
		if(toolbarColor == -1) {
			final int defaultTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(defaultTheme != 0) {
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, defaultTheme));
				primaryColor = toolbarColor;
			}
		} else {
			primaryColor = toolbarColor;
		}

		accentColor = primaryColor;
		final int toolbarContext = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarContext != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarContext), primaryColor);
		}
		// The primary color tints the play, pause, previous and next buttons and colors the title
		// and both time labels. The accent color tints the shuffle and repeat indicators.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if(imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if(imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * The control bar background changes only for a real swatch color. The text color is always
	 * passed on, and a -1 makes applyToolbarTheme fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarColorServiceAndText) {
		if(toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
			if(controlBar != null) {
				controlBar.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTheme(toolbarColorServiceAndText);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio230306_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/*** Accessory Methods ***/

	private SharedPreferences getAppPrefs() {
		// The app-wide preference file that holds the shuffle and repeat modes, separate from
		// getPreferences, which stores the list position for this activity only.
		return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", MODE_PRIVATE);
	}

	private static String getAnalyticsEventName() {
		// Produces "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
}
