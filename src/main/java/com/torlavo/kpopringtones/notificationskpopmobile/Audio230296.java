/*
 * Shows one fixed playlist of audio tracks, drives playback through a bound AudioService, and
 * offers per-track actions such as setting a track as ringtone, notification or alarm sound. The
 * playlist is either built at once from resource arrays or, when expandable, requested from
 * Audio230296_PlaylistManager, whose PLAYLIST_* broadcasts install it in the list and hand it to
 * the service. Controls send action intents to the service, and its broadcasts come back through
 * AudioServiceReceiver to update the seek bar, times, title and play/pause buttons. Repeat and
 * shuffle modes live in shared preferences and are copied into both playlists. Ringtone actions
 * pass two permission steps, with pendingType and pendingTrack carrying the request between them.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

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
import android.content.res.AssetManager;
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

/**
 * Acts as the click listener for its own control buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls back, so every user action lands on this one instance and
 * its shared fields.
 */
public class Audio230296 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Permission request codes (also used as context menu groups)
	private static final int TYPE_RINGTONE = 1;
	/**
	 * The same numbers go to requestPermissions as request codes, so onRequestPermissionsResult
	 * can map a grant back to the matching RingtoneManager type without extra state.
	 */
	private static final int TYPE_NOTIFICATION = 2;
	private static final int TYPE_ALARM = 3;

	/**
	 * Ids for the managed dialogs: DIALOG_GETTING_TRACK_INFO is a spinner shown while a background
	 * task fetches info, and DIALOG_TRACK_INFO then shows the result. onCreateDialog builds each
	 * one, and onPrepareDialog fills or starts it on each show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private TextView totalTimeView;
	private int toolbarSwatchColor;
	/**
	 * The value -1 means unset; onCreate replaces it with AppColors.getDefaultColor, and the share
	 * actions pass it to AppColors.getLabel when there is no track text to share.
	 */
	int accentColor = -1;
	/**
	 * Last text given to setTrackTitle. It is saved in the bundle, restored into the title view,
	 * and compared with the no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;
	/**
	 * updateSeekBar looks this up again on every call, and onStop sets it to null, which ends the
	 * progressUpdater loop at its next tick.
	 */
	private SeekBar seekBar;
	/**
	 * Set only in audioConnection.onServiceConnected and cleared in onDestroy; nearly every
	 * control path checks it for null and falls back to acting on the local playlist or doing
	 * nothing.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set when cacheConnection connects. Context-menu cache actions call it directly when present
	 * and otherwise start AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask syncTask;
	/**
	 * Root view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills its
	 * fields and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description, saved in the bundle and re-applied by a posted Runnable in
	 * onPrepareDialog; reset to 0 whenever new info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are filled by onTrackInfoAvailable, rendered by onPrepareDialog, and saved in
	 * and restored from the bundle so a recreated activity can show the same dialog again. An
	 * empty or null string hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved in the bundle under "GettingTrackInfo"; a
	 * non-null value on restore makes onCreate load the playlist with a zero age limit.
	 */
	AudioItem pendingItem;
	/**
	 * Ringtone request carried across the permission dialogs and the settings screen; -1 in either
	 * field means no request is pending.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;
	/**
	 * Running info task, cancelled by the progress dialog's cancel listener and by onDestroy, and
	 * cleared when its result arrives.
	 */
	TrackInfoTask loadingTask;
	/**
	 * Read and written from different threads, hence volatile. A live item whose uri equals this
	 * value skips the metadata fetch; the value survives recreation through the bundle.
	 */
	volatile String lastErrorUrl;
	/**
	 * True when the playlist comes from Audio230296_PlaylistManager rather than straight from the
	 * resource arrays; it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * True only after a create with no saved state. Whichever of the service connection or
	 * setUpRecycler sees both the playlist and the service first may start track 0, and both clear
	 * it.
	 */
	private boolean autoPlayOnLaunch;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is requested before the menu item exists, so
	 * onCreateOptionsMenu can start it once the item is created; it is saved in the bundle as
	 * well.
	 */
	private boolean refreshAnimating;
	/**
	 * Keeps the refresh item in the options menu; it is only set for expandable playlists.
	 */
	private boolean needRefreshAction;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so repeated mode toggles update its text instead of stacking
	 * new toasts.
	 */
	private Toast toast = null;
	/**
	 * Starting values only; applyToolbarTheme replaces both from the swatch or the toolbar theme
	 * before the icons are tinted.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBinding is set when bindService is called and reset only in onStop, so onStart does
	 * not bind twice while a connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Each flag both hides its context-menu entry and is checked again in onContextItemSelected
	 * before the action runs.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean shareInMenu = false;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the looper of the thread that built it; background
	 * task callbacks use it to touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * True from the moment info is ready until the dialog's OK button or cancel clears it;
	 * onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own list. It is handed to the service when playback starts and replaced by
	 * the service's instance when the two match.
	 */
	private Playlist playlist;
	private static boolean enabled = true;
	/**
	 * Shared across instances; isParentReachable asks it whether the "material" parent can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();
	private LoadTask pendingLoaderRef;
	private int lastRotation = -1;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Binding callback for AudioService. On connect it records the service, syncs the two
	 * playlists, may start auto-play, and refreshes the controls.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder b = (ServiceBinder) service;
			// The binder exposes the service through serviceRef, which is dereferenced once here
			// and kept for the life of the activity.
			audioService = (AudioService) b.serviceRef.get();
			serviceBound = true;

			// Must run after audioService is set, because updateSeekBar enables the bar only when
			// the service holds this activity's playlist.
			updateSeekBar();

			// A service that is already paused when we bind gets the blinking time display at
			// once, without waiting for a STATE_CHANGED broadcast.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty service takes our list; a service already holding a matching list keeps
				// its own instance, which we adopt so the current index and state reflect
				// playback.
				if (serviceList == null || serviceList.size() == 0) {
					// Put our playlist in the service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else  if (playlist.matches(serviceList)) {
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// The adapter is pointed at the adopted instance so row highlighting follows
					// the track the service is actually on.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// autoPlayOnLaunch is true only on a create without saved state. It plays only when
				// the service is idle or paused on another list, and is cleared after this first
				// check so a rotation does not restart playback.
				if (autoPlayOnLaunch) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoPlayOnLaunch = false;
				}
			}

			// Update icons for shuffle mode and repeat mode
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder b = (ServiceBinder) service;
			// Same binder pattern as the audio service; once bound, the cache service is asked to
			// save under this activity's cache file name.
			cacheService = (AudioCacheService) b.serviceRef.get();
			cacheBound = true;
			cacheService.requestSave("Audio230296_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoaderRef = null;
		}
	};

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as -1 for a row with no adapter position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu m, int position) {
		// The menu stays empty when there is no playlist or the position is out of range.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			m.setHeaderTitle(item.title);
			// The item id of every entry is the playlist position, and the group id picks the
			// action in onContextItemSelected; the track-info entry is added only when the item
			// exists.
			m.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else {
			m.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone radio, since setRingtone refuses ringtones without
		// telephony.
		if (ringtoneAllowed && isTelephonyAvailable()) {
			m.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			m.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			m.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			m.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the playlist position set in onCreateContextMenu; -1 is not a
		// position, so such items go to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		// Groups 1 to 3 run the permission flow, 4 shares, 6 shows info, 11 to 19 drive cache and
		// playback. A case that breaks falls through to the shared return true at the end; only
		// the default returns the base class result.
		switch (item.getGroupId()) {
			case 1:
				if (!ringtoneAllowed) {
					break;
				}
				// WRITE_SETTINGS is checked first; only when it is held does the storage
				// permission step run, otherwise the user is sent to the system settings screen
				// and onActivityResult resumes the flow.
				if (canWriteSettings()) {
					applyWithStoragePermission(TYPE_RINGTONE, position);
				}
				else {
					requestWriteSettingsPermission(TYPE_RINGTONE, position);
				}
				return true;

			case 2:
				if (!notificationAllowed) {
					break;
				}
				if (canWriteSettings()) {
					applyWithStoragePermission(TYPE_NOTIFICATION, position);
				}
				else {
					requestWriteSettingsPermission(TYPE_NOTIFICATION, position);
				}
				return true;

			case 3:
				if (!alarmAllowed) {
					break;
				}
				if (canWriteSettings()) {
					applyWithStoragePermission(TYPE_ALARM, position);
				}
				else {
					requestWriteSettingsPermission(TYPE_ALARM, position);
				}
				return true;

			case 4: {
				if (!shareAllowed) {
					break;
				}
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Share text is built from the item's own tags; an empty result falls back
						// to the app label formatted from accentColor.
						String nowPlaying = describeNowPlaying(audioItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
						}
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
					return true;
				}
				break;
			}

			case 6: {
				// Track info
				if (playlist == null) {
					break;
				}
				AudioItem playlistItem = playlist.getItem(position);
				if (playlistItem != null) {
					playlistItem.type.isLive();
					pendingItem = playlistItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
				return true;
			}

			case 11: {
				// Download and play
				if (playlist == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(position);
				// Live and non-cacheable items cannot be downloaded, so these cases do nothing for
				// them.
				if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLive()) {
					break;
				}
				// With the cache service bound the call is direct; otherwise the DOWNLOAD intent
				// carries the uri and an AUTOPLAY flag, which this case sets to true and case 12
				// sets to false.
				if (cacheService != null) {
					cacheService.download(audioItem.uri, false, true);
				}
				else {
					Intent i = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
					i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
					startService(i);
				}
				break;
			}

			case 12: {
				// Download
				if (playlist == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null || !audioItem.isCacheable() || audioItem.type.isLive()) {
					break;
				}
				if (cacheService != null) {
					cacheService.download(audioItem.uri, false, false);
				}
				else {
					Intent i = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
					i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
					startService(i);
				}
				return true;
			}

			case 13: {
				// Cancel download
				if (playlist == null || cacheService == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
				return true;
			}

			case 14:
			case 15:
				// Play
				playTrack(position);
				break;

			case 16:
				// Pause
				if (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) {
					return true;
				}
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				// The action string comes from the service instance, and the intent targets its
				// runtime class, so the same code works for any AudioService subclass.
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				return true;

			case 17:
				// Stop
				if (audioService == null || playlist == null || !playlist.matches(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) {
					return true;
				}
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent2);
				return true;

			case 18: {
				if (audioService == null || playlist == null) {
					return true;
				}
				// When the row is the one playing, playback seeks to 0 and its cache version is
				// reset; for other rows only the version is reset, and only with a bound cache
				// service.
				boolean playingItem = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				boolean update = false;
				if (playingItem) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemVersion(playlist.getUri(position), 0);
					}
					update = true;
				}
				else if (cacheService != null) {
					cacheService.setItemVersion(playlist.getUri(position), 0);
					update = true;
				}
				// The whole list is redrawn because the change affects how rows show cache and
				// play state.
				if (update) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				return true;
			}

			case 19: {
				// Delete
				if (playlist == null) {
					return true;
				}
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null) {
					return true;
				}
				// As with downloads, a bound service is called directly, otherwise a DELETE intent
				// with the uri starts it.
				if (cacheService != null) {
					cacheService.deleteCachedFile(audioItem.uri);
				}
				else {
					Intent i = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
					startService(i);
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
		// Reached from cases that break, including the ones whose action flag is off.
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and the list, restores saved state, chooses where the playlist comes
		// from, and then sets up the volume stream, banner and toolbar tint.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio230296_activity_title);

		// Set up audio controls toolbar
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up handlers for controls
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up playlist
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list uses a vertical LinearLayoutManager kept in a field, which savePlaybackState
		// and setUpRecycler use to read and restore the scroll position.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Accent colors
		if (accentColor == -1) {
			accentColor = AppColors.getDefaultColor(this);
		}

		boolean showingTrackInfoReplay = false;
		// Restores the dialog fields, title text and refresh flags. A restored pendingItem means
		// an info lookup was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfoReplay = true;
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
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoPlayOnLaunch = (savedInstanceState == null);

		// While the manager is already loading, only the flags are set, since its broadcast will
		// deliver the playlist; expandability is computed only on a fresh create, otherwise it
		// comes from the bundle.
		if (Audio230296_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio230296_track_types, R.array.Audio230296_track_files);
				if (playlistExpandable) {
					needRefreshAction = true;
				}
			}
			if (Audio230296_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			// An expandable playlist is requested from the manager's saved file. The age limit is
			// 0 while track info is showing or being fetched, otherwise 24*60*60*1000 = 86,400,000
			// ms, one day.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio230296_track_types, R.array.Audio230296_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || showingTrackInfoReplay ? 0 : 24 * 60 * 60 * 1000);
			}
			else {
				// A non-expandable playlist is built synchronously from the resource arrays. The
				// id must equal the one used in expandPlaylist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio230296/playlist_712534_617121_230296";
				// fromResources reads files, titles, descriptions and types from the four parallel
				// arrays; the stored modes are copied in so the list starts in the user's repeat
				// and shuffle state.
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio230296_track_files, R.array.Audio230296_track_titles, R.array.Audio230296_track_descriptions, R.array.Audio230296_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				setUpRecycler();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Advertising
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Set initial rotation value
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Stored once here for later comparison with the display's rotation.
			lastRotation = display.getRotation();
		}
		// -1 means no swatch color yet, so applyToolbarTheme takes the text color from the toolbar
		// theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio230296_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared ParentChecker for the "material" parent.
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the request code used when opening the write-settings screen. The result code
		// is not relied on; canWriteSettings is checked again instead.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// With the setting now granted, the stored request continues to the storage
					// permission step; if it was refused, the request is dropped.
					if (pendingType != -1 && pendingTrack != -1) {
						applyWithStoragePermission(pendingType, pendingTrack);
					}
				}
				else {
					pendingType = -1;
					pendingTrack = -1;
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private static String getAnalyticsEventName() {
		// "Audio" lowercased plus "_event" gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		// Controls are told apart by view id; a view with an id not listed here is ignored.
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Set up service with active playlist
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				int index = 0;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
				i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
				startService(i);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.prev) {
			// When the service is playing this list the service moves; otherwise only the local
			// cursor moves and the list is redrawn so the highlighted row changes.
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; any other stored mode counts as on
			// and turns shuffle off.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch (mode) {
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

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both OK and cancel clear the flag, so a later save does not restore a
						// closed dialog.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner cancels the task with interruption, forgets the
						// item, and removes the dialog so the next showDialog builds it anew.
						if (loadingTask != null) {
							loadingTask.cancel(true);
							loadingTask = null;
							pendingItem = null;
							Audio230296.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return dlg;
			}
		}
		// Unknown ids, and the track-info case when the builder yields null, go to the base class.
		return (dialog != null) ? dialog : super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is shown as an action only when shareInMenu is set; otherwise it is
		// removed from the menu.
		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept for expandable playlists and stored for the animation helpers;
		// a pending animation flag starts it now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			// Remove refresh menu item from the options menu.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The blink timer is stopped and any info task cancelled, so no posted work touches this
		// activity after it is destroyed.
		blinkTimer.stop();

		if (loadingTask != null) {
			loadingTask.cancel(true);
			loadingTask = null;
		}
		pendingItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// The current-track option only shows a toast here.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.refresh:
			// The scroll and playback state are saved first, because expandPlaylist replaces the
			// list and setUpRecycler restores the saved scroll index.
			savePlaybackState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			break;

		case R.id.share: {
			String nowPlaying = "";
			// A prepared service gives the now-playing text and the current item's url; otherwise
			// the playlist's current item is described. Example: title T with url U gives the
			// listening_to text for T, a space, then U.
			if ((audioService != null) && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			}
			else if (playlist != null) {
				int position = playlist.getCurrentIndex();
				if (position != -1) {
					nowPlaying = describeNowPlaying(playlist.getCurrentItem());
				}
			}

			// With no text from either source, the app label is shared instead.
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
			break;
		}

		case R.id.repeat_mode_off:
			// Repeat options need a playlist; without one they are passed to the base class.
			if (playlist == null) {
				handled = false;
				break;
			}
			setRepeatMode(Playlist.RepeatMode.OFF, null);
			break;

		case R.id.repeat_mode_single:
			if (playlist == null) {
				handled = false;
				break;
			}
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			break;

		case R.id.repeat_mode_all:
			if (playlist == null) {
				handled = false;
				break;
			}
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		default:
			handled = false;
		}

		if (handled) {
			return true;
		}

		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll index, playback state and current track are saved on every pause, so they survive
		// even if the process is later killed.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Each section below is shown, with its heading and divider, only when its string
				// is non-empty, and hidden otherwise; a missing title falls back to the
				// track_has_no_title text.
				if (showingTrackInfo && trackInfoView != null) {
					// Title
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Artist
					View view = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					// Album
					view = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					// Year (release date)
					view = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					// Shoutcast info
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					// Description
					view = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied in a posted Runnable, so it runs
							// after the newly set text has been laid out.
							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								sv.post(new Runnable() {
									@Override
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				// Load track info for the pending item
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live items go to StreamMetadataTask unless their uri equals lastErrorUrl, in
					// which case info is shown at once from TrackInfo2.empty() without a network
					// fetch.
					if (item.type.isLive()) {
						if (isNewErrorUrl(item.uri)) {
							pendingItem = item;
							TrackInfoTask.Listener onComplete = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(final TrackInfo2 trackInfo) {
									if (item != null) {
										showTrackInfo(item, trackInfo);
									}
								}
							};
							// The task runs in the background and reports through the listener;
							// showTrackInfo then posts the update to the handler.
							StreamMetadataTask task = new StreamMetadataTask(onComplete);
							loadingTask = task;
							task.execute(new String[]{item.uri});
						}
						else {
							onTrackInfoAvailable(item, TrackInfo2.empty());
						}
					}
					else {
						pendingItem = item;
						final TrackInfoTask.Listener onComplete = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								if (item != null) {
									// A file yields only its tags. The stream-related fields
									// of TrackInfo2 stay 0.
									showTrackInfo(item, info);
								}
							}
						};
						// Assets are opened here on the calling thread and the descriptor is
						// passed to the task; other items pass their uri to FileInfoTask.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(onComplete);
							loadingTask = assetTask;

							AssetManager assm = getAssets();
							try {
								String assetName = item.uri;
								// The playlist folder, when set, prefixes the asset path; for
								// example folder "audio" and uri "a.mp3" open "audio/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									assetName = folder + "/" + assetName;
								}
								AssetFileDescriptor afd = assm.openFd(assetName);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException ex) {
								ex.printStackTrace();
								loadingTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											String defaultMessage = getString(R.string.unable_to_get_track_info);
											String message = String.format(defaultMessage, item.title);
											Toast toast = Toast.makeText(Audio230296.this, message, Toast.LENGTH_LONG);
											toast.show();
										}
									});
								}
							}
						}
						else {
							FileInfoTask fileTask = new FileInfoTask(onComplete);
							loadingTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				}
				else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							String message = getString(R.string.unable_to_get_track_info);
							Toast toast = Toast.makeText(Audio230296.this, message, Toast.LENGTH_LONG);
							toast.show();
						}
					});
				}
				break;
			}
		}
	}

	private boolean isNewErrorUrl(String url) {
		// True only for a non-null url different from lastErrorUrl; with lastErrorUrl "u", the url
		// "u" gives false and "v" gives true, and a null url always gives false.
		return (url != null && !url.equals(lastErrorUrl));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked entries in the shuffle and repeat submenus are set from the stored modes
		// each time the menu is prepared.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// OFF is the default check, so any mode not listed below marks the off entry.
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case TYPE_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The track comes from pendingTrack, stored before the request was made.
					setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case TYPE_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case TYPE_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The request is cleared whatever the outcome, including for codes passed to the base
		// class.
		pendingType = -1;
		pendingTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return. An EXPANDED status expands again,
		// SAVED reloads with the one-day limit, and any other status leaves the list as it is.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio230296_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// The item is saved only while a lookup is running; onCreate treats its presence as a
		// lookup to replay.
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastErrorUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while the dialog is showing; otherwise the last
		// stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// The service is bound only if neither bound nor already binding. The START action and
		// PLAYER_TYPE 0 are passed in the bind intent.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent bindIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null and unregistered in onStop, so
		// broadcasts arrive only between onStart and onStop.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Syncs the controls with a service that was already bound; before the first connection
		// audioService is null and the bar is disabled.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is handed to the manager to save, unless it is already saving or
		// expanding.
		if (playlistExpandable && !Audio230296_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinding also resets serviceBinding, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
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

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Both views are dropped so later calls look them up again; a null seekBar also ends the
		// progressUpdater loop.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchTextColor, int swatchBodyTextColor) {
		// -1 means no swatch color, so the control bar background is left as it is.
		if (swatchTextColor != -1) {
			toolbarSwatchColor = swatchTextColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarTheme(swatchBodyTextColor);
	}

	private void applyToolbarTheme(int bodyTextColor) {
		// -1 asks for the toolbar theme's text color; if that theme cannot be resolved,
		// activeColor keeps its previous value.
		if (bodyTextColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				bodyTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = bodyTextColor;
			}
		}
		else {
			activeColor = bodyTextColor;
		}
		// Inactive starts equal to active and is then derived from it through the theme; shuffle
		// and repeat get the inactive tint until their icon updaters switch them to active.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		ImageView ivPrev = (ImageView) findViewById(R.id.prev);
		if (ivPrev != null) {
			ivPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView ivNext = (ImageView) findViewById(R.id.next);
		if (ivNext != null) {
			ivNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView ivShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (ivShuffle != null) {
			ivShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (ivRepeat != null) {
			ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Clears the lookup state at once, then posts the dialog switch to the handler, so it is safe
	 * to call from a task callback.
	 */
	private void onTrackInfoAvailable(AudioItem audioItem, TrackInfo2 trackInfo) {
		loadingTask = null;
		pendingItem = null;
		if (handler != null) {
			final AudioItem item = audioItem;
			final TrackInfo2 info = trackInfo;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastInfo = "";
					// Extra lines are built only when info is neither null nor the
					// TrackInfo2.empty() reference; otherwise only the item title is shown.
					if (info != null && info != TrackInfo2.empty()) {

						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// A non-empty song title goes under the item title after two line
							// separators, giving "Item", a blank line, then "Song".
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// Set shoutcast info
						StringBuilder sb = new StringBuilder();
						// The first line reports online when status is non-zero and offline
						// otherwise, followed by current/unique, peak and maximum listener counts
						// and the bitrate, one per line.
						sb.append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(newLine);

						// Current and peak listener numbers
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
						shoutcastInfo = sb.toString();
					}
					else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcastInfo;

					// Artist, album and year are set to empty strings, so onPrepareDialog hides
					// those sections for every item shown through here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The spinner was removed above, so only the info dialog stays on screen.
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Entry point used by the task listeners; it only forwards to onTrackInfoAvailable.
	 */
	void showTrackInfo(AudioItem item, TrackInfo2 info) {
		onTrackInfoAvailable(item, info);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another list's playback never changes these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
				intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
				// The state name is parsed with valueOf, so an unknown name throws
				// IllegalArgumentException and a missing extra throws NullPointerException.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Stopped:
						// On stop the bar and time reset to zero, play shows, blinking stops with
						// the time left visible, and the title is blanked unless it already shows
						// the no_track text.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// While preparing, the title comes from the service and pause shows, so the
					// button responds before audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						// updateSeekBar also schedules progressUpdater, which keeps the bar moving
						// while playing.
						updateSeekBar();
						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Pause shows the play button and starts blinking the current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
				}
				// The list is redrawn after every state change so rows can show the new play
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
				// The position uses the same units as the bar's maximum, which updateSeekBar takes
				// from getDuration.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text received while the service is
				// stopped, and the title is not already no_track, is blanked instead, matching the
				// Stopped case.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
	 * Background check that brings the cache entries for this playlist in line with the
	 * preferences and the current playback. doInBackground returns whether anything changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio230296 activity;

		@Override
		protected Object doInBackground(Object... param) {
			boolean dataChanged = false;
			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}
			else {
				// Keeping cached files and auto-downloading are read once per run from
				// CachePreferences.
				boolean keep = CachePreferences.isCacheEnabled();
				boolean download = CachePreferences.isAutoDownloadEnabled();
				AudioItem currentItem;
				boolean playingCurrent = false;
				if (activity.audioService != null) {
					playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another list, the current item is AudioItem.empty(),
					// so no row counts as the current one.
					currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int tracks = activity.playlist.size();
					// Each loop checks isCancelled, so a cancel from onStop stops the scan between
					// items.
					for (int i = 0; i < tracks && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean match = item.matches(currentItem);
						if (activity.cacheService.contains(uri)) {
							// Check for keep flags
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// A keep flag is cleared when keeping is off, when the uri is empty,
							// or when the cached file no longer exists on disk.
							if (cacheItem.flagged) {
								boolean deleteFile = !keep;
								if (!deleteFile) {
									if (activity.cacheService == null || uri == null || uri.length() <= 0) {
										deleteFile = true;
									}
									else {
										String filepath = activity.cacheService.getFilePath(uri);
										File file = new File(filepath);
										deleteFile = !file.exists();
									}
								}
								if (deleteFile) {
									// Clear keep flag
									activity.cacheService.setFlag(uri, false);
									dataChanged = true;
								}
							}

							// Check queued items
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries are downloaded only with auto-download on and only
							// for cacheable, non-live items.
							if (download && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable()) {
									if (!item.type.isLive()) {
										activity.cacheService.download(item.uri, false, false);
									}
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// Check for stale playing items
								if (!playingCurrent || !match) {
									// An entry still marked playing or streaming that is not the
									// current track of this list is reset to STOPPED.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}
						}
						// Only the current item of a list the service is playing gets its status
						// updated below.
						if (!playingCurrent || !match) {
							continue;
						}
						// The current item becomes STREAMING or PLAYING while playing, PAUSED
						// while paused, and is left unchanged otherwise.
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								dataChanged = true;
							}
							else {
								// Update playing item status
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								dataChanged = true;
							}
						}
						else if (activity.audioService.isPaused()) {
							// Update paused item status
							activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							dataChanged = true;
						}
					}
				}
				else {
					// Clean up stray keep flags
					int tracks = activity.playlist.size();
					// Without a service, only the keep flags are checked, using the same rule as
					// above.
					for (int i = 0; i < tracks && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.cacheService.contains(uri)) {
							// Check for keep flags
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.flagged) {
								boolean deleteFile = !keep;
								if (!deleteFile) {
									if (activity.cacheService == null || uri == null || uri.length() <= 0) {
										deleteFile = true;
									}
									else {
										String filepath = activity.cacheService.getFilePath(uri);
										File file = new File(filepath);
										deleteFile = !file.exists();
									}
								}
								if (deleteFile) {
									// Clear keep flag
									activity.cacheService.setFlag(uri, false);
									dataChanged = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(dataChanged);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean dataChanged = (Boolean) result;
			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!isCancelled() && dataChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.action.SAVE", null, this, Audio230296_PlaylistManager.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230296_playlist.json");
		// The playlist is published through the manager's static slot before the SAVE intent
		// starts, so the service can pick it up when it runs.
		Audio230296_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is the scroll index; -1, when no row is fully visible,
			// is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			// Save list scroll index and state
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						AudioService.PlaybackState state = playlist.playbackState;
						editor.putString("playerState", state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before this method
					// returns.
					editor.commit();
				}
			}
		}
	}

	private void loadPlaylist(long minTimestamp) {
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.action.LOAD", null, this, Audio230296_PlaylistManager.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230296_playlist.json");
		// The age limit goes under the MAX_AGE_MILLISECS extra; callers pass 0 or one day.
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", minTimestamp);
		startService(intent);
	}

	// Hands the new playlist to the service, keeping the current track where the playlists match
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing until the service is bound. If the service already has a list, its current
		// track is carried into the new list where possible, the playback state is copied, and the
		// new list is always installed.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// A service list equal to the activity's playlist is left as it is; one that does
				// not match the new list makes the method return without installing it.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's current index is kept when it still points at the item being
					// played; otherwise that item is looked up in the new list, first as an item
					// and then by uri. Example: playing item X at index 3 becomes index 5 if the
					// new list has X at 5.
					boolean sameTrack = ((trackIndex != -1) && AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()));
					if (!sameTrack) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								// Try matching on URL
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Handles the manager's results: installs a loaded or expanded playlist, expands when nothing
	 * could be loaded, and stops the refresh animation when expanding ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// restoreItem is computed before playlist is replaced, so it compares the
				// service's list with the old one; true also when the service has no list.
				boolean restoreItem = false;
				if (audioService != null) {
					Playlist current = audioService.getPlaylist();
					restoreItem = (current == null || current.matches(playlist));
				}
				// The stored modes are read before the replacement and applied to the new list,
				// because the loaded list may carry other modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio230296_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update current playlist (if active) with possibly-updated track
					syncServicePlaylist(playlist);
					// The adapter gets the new list, the saved scroll index is restored, and a
					// pending first-launch auto-play may start here.
					setUpRecycler();

					// Update repeat/shuffle icons
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The freshly loaded list is saved again through the manager.
					savePlaylist();

					// Update playlist in service
					if (restoreItem) {
						// A service whose old list matched ours, or that had none, is switched to
						// the new list.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					// The blinking time is restarted when the service is paused on this list,
					// since no state broadcast follows a reload.
					if (audioService != null && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean restoreItem = false;
				if (audioService != null) {
					Playlist current = audioService.getPlaylist();
					restoreItem = (current == null || current.matches(playlist));
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio230296_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update current playlist (if active) with possibly-updated track
					syncServicePlaylist(playlist);
					setUpRecycler();

					// Update repeat/shuffle icons
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Update playlist in service
					if (restoreItem) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The animation is stopped even when the manager had no playlist to hand over.
				stopRefreshAnimation();
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					// Only ERROR_EXPANDING needs handling here, to stop the animation that
					// expandPlaylist started.
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Publishes a seed playlist through setCurrentPlaylist, then asks the manager to expand it
	 * from the track resource arrays and save the result. The id must equal the one used
	 * in onCreate.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio230296_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio230296/playlist_712534_617121_230296";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The seed carries the id, source, modes and class name; the manager fills its tracks from
		// the resource ids below.
		Audio230296_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230296_track_files);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230296_track_titles);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230296_track_descriptions);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230296_track_types);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230296_playlist.json");
		// SAVE_AFTER_EXPANDING asks the manager to store the result, which is why the EXPANDED
		// handler does not call savePlaylist.
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Adjust progress icon
		startRefreshAnimation();
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, only the flag is set, and onCreateOptionsMenu starts the
		// animation once the item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		// The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not
		// start an animation that has already ended.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	private void setUpRecycler() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once, with this activity as its click and context-menu listener;
		// later calls only give it the new playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio230296);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Set scroll position when playlist is created
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			// The scroll index stored by savePlaybackState is reapplied, defaulting to the top.
			int index = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// On first launch, start playing the first track
		if (autoPlayOnLaunch && playlist != null && audioService != null) {
			// Same rule as in onServiceConnected: play track 0 only when the service is stopped or
			// paused on another list, and clear the flag either way.
			boolean serviceMatches = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !serviceMatches)) {
				playTrack(0);
			}
			autoPlayOnLaunch = false;
		}
	}

	private SharedPreferences getPrefs() {
		// Modes are stored in a named preferences file, separate from the per-activity preferences
		// used for scroll and playback state.
		return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode;
		if (prefs != null) {
			// The stored name is parsed with valueOf, so a name that is not a RepeatMode throws;
			// with nothing stored the default is OFF.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			repeatMode = null;
		}
		// The fallbacks apply only when no preferences object was returned: the playlist's mode
		// first, then the service's, then OFF.
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if (prefs != null) {
			// Same pattern as getRepeatMode, with SEQUENTIAL as the default stored under
			// "PLAYLIST_MODE".
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * OFF and any unlisted mode show the plain icon in the inactive tint; ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (ivRepeat != null) {
			switch (repeatMode) {
				case OFF:
				default:
					ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					ivRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ivRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					ivRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// The new mode goes to the service, the playlist, the icon and the preferences, so each
		// later read agrees.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		// Update sharedpreferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps the current image; any other mode resets the image
	 * and uses the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton ivShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ivShuffle != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					ivShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ivShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					ivShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					ivShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ivShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Turning shuffle on reorders the local list at once; turning it off only changes the
			// mode field.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			boolean playListMatches = false;
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The service's list is shuffled again only when hasSameOrder reports that its
					// order differs from the local list, so a list that was just shuffled is not
					// shuffled twice.
					playListMatches = serviceList.hasSameOrder(playlist);
				}
				if (!playListMatches) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		// Update sharedpreferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The Toast is created once with empty text and reused, so each call replaces the text
			// shown.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The request is recorded first so that the rationale dialog and the permission callback can
	 * finish it later.
	 */
	private void applyWithStoragePermission(int type, int position) {
		pendingType = type;
		pendingTrack = position;

		// Without storage permission, either the rationale dialog is shown first or the system
		// request is made directly; with it, the ringtone is set at once.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType doubles as the request code, which
								// onRequestPermissionsResult maps back to a ringtone type.
								ActivityCompat.requestPermissions(Audio230296.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrack = -1;
					}
				};
				showConfirmDialog(message, clickListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// We already have the needed permissions
			switch (type) {
				case TYPE_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case TYPE_NOTIFICATION:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case TYPE_ALARM:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder;
		android.content.Context builderContext = this;
		builder = new AlertDialog.Builder(builderContext);
		if (builder != null) {
			// One listener serves both buttons and tells them apart by the which argument; back or
			// an outside tap goes to the cancel listener.
			AlertDialog alert = builder.setMessage(message)
			// Add the buttons
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create();
			alert.show();
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing this activity's list; exactly one of the two buttons is
		// visible afterwards.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private String getRingtoneTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		// Only the three RingtoneManager types have labels; any other value throws.
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	private void setRingtone(int position, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, valid position, not a
		// live stream, telephony for ringtones. Each failure shows its own toast and stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The work is done by SetRingtoneService, which gets the item, the playlist
					// folder and the type; its result broadcasts arrive at SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23 on; on older releases this step always
		// counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * The request is stored first so onActivityResult can continue it after the settings screen
	 * closes.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingType = type;
		pendingTrack = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent androidPermIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The screen is opened for this package only, with request code 50, which
						// onActivityResult handles.
						androidPermIntent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
		                startActivityForResult(androidPermIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrack = -1;
			}
		};
		showConfirmDialog(message, clickListener, cancelListener);
	}

	private boolean isTelephonyAvailable() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no
		// telephony.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Moves the local cursor first, so the row is highlighted even when playback cannot start;
	 * playback needs both an adapter item at that index and a bound service.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			// Set up service with active playlist
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Start service with play intent and track number
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// The service gets this playlist and starts at trackIndex given in the intent, not at
			// the playlist's own current index.
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the title view makes updateSeekBar fetch the view again and set the title
			// from the service.
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is used to bind, and the
			// connection callback then updates the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	private void updateSeekBar() {
		// The bar is looked up on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service holds this activity's list; otherwise it
			// is disabled and left as it is.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The maximum is the track duration, so progress and POSITION_CHANGED
					// positions use the same units. A position or duration of -1 shows as 0 and
					// "0:00".
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int p = audioService.getPosition();
					String text = "0:00";
					if (p != -1) {
						seekBar.setProgress(p);
						text = TimeFormatter.format(p);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(text);

					int size = audioService.getDuration();
					text = "0:00";
					if (size != -1) {
						text = TimeFormatter.format(size);
					}
					setTotalTime(text);
					// Updating starts only while playing; progressUpdater then reschedules itself
					// every 1000 ms.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this list is playing; programmatic progress
				// updates change nothing in the service.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The buttons follow the service's actual play state on every refresh.
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Each text view is looked up once and cached; a missing view makes the call a no-op.
	 */
	private void setCurrentTime(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTotalTime(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	private void setTrackTitle(String s) {
		// The text is stored even when the view is missing, so it can be saved and restored with
		// the bundle.
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Registered in onStart for the service's result and error broadcasts; both actions are
	 * received but lead to no change here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each tick flips the current time between visible and invisible; the stop paths
				// set it back to visible after stopping the timer.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Self-rescheduling tick: every 1000 ms it copies the service position into the bar and time
	 * label, and it stops once the service or the bar is null or playback is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int p = audioService.getPosition();
				// A position of -1 still goes to the bar, and the label shows "0:00".
				if (p != -1) {
					seekBar.setProgress(p);
					setCurrentTime(TimeFormatter.format(p));
				}
				else {
					seekBar.setProgress(p);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds share text for one item and wraps it in the listening_to string. With no title the
	 * uri is used alone, and with neither the wrapped text is empty.
	 */
	private String describeNowPlaying(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Album, artist and year that are present go in parentheses after the title,
				// separated by commas. Example: title T, album A, no artist, year Y gives "T (A,
				// Y)".
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else {
						if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}
				// An item with a url appends it after a space, so "T (A, Y)" with url U becomes "T
				// (A, Y) U".
				if (item.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			}
			else {
				title = item.uri;
				if (title != null && title.length() > 0) {
					text = title;
				}
			}
		}
		// The listening_to format is applied even to empty text, and the share paths then check
		// the length of this result before deciding on a fallback.
		return getString(R.string.listening_to, text);
	}

}
