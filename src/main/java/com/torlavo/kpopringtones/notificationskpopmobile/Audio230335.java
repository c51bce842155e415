/*
 * Shows a list of audio tracks and drives playback of them through a bound AudioService, with
 * caching handled by a bound AudioCacheService and playlist loading, expanding and saving
 * delegated to Audio230335_PlaylistManager. onStart binds both services and registers broadcast
 * receivers, and onStop releases them, so any code that touches audioService or audioCacheService
 * must cope with null. Service and manager broadcasts flow back through the inner receivers, which
 * update the seek bar, title, play and pause buttons, and list rows. The context menu can set a
 * track as ringtone, notification or alarm sound through SetRingtoneService, after write-settings
 * and storage permission steps that keep the request in pendingType and pendingIndex. It can also
 * show track details, fetched by a background task behind progress dialog 3 and then shown in
 * dialog 2. Shuffle and repeat modes are persisted in a named preferences file and applied to both
 * the local playlist and the service's playlist.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Receives clicks from the control buttons itself, and row clicks and row context menus from
 * PlaylistAdapter.
 */
public class Audio230335 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * The first three keys are stored in the activity's own preferences by saveListIndex and
	 * refreshList; every other key here is a Bundle key written in onSaveInstanceState and read
	 * back in onCreate.
	 */
	private static final String SAVED_STATE_LIST_INDEX = "listIndex";
	private static final String SAVED_STATE_PLAYER_STATE = "playerState";
	private static final String SAVED_STATE_CURRENT_TRACK = "currentTrack";
	private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_STATE_STATUS_TEXT = "StatusText";

	/**
	 * PLAYLIST_FILENAME is passed to the playlist manager for load, save and expand requests;
	 * CACHE_FILENAME is handed to the cache service each time it connects.
	 */
	private static final String PLAYLIST_FILENAME = "Audio230335_playlist.json";
	private static final String CACHE_FILENAME = "Audio230335_cache.dat";

	/**
	 * -1 means no colour chosen yet; onCreate then replaces it with the default colour, which is
	 * also used to look up the app label for share text.
	 */
	int themeColor = -1;
	private String statusText;
	/**
	 * These switches decide which entries onCreateContextMenu adds, and the matching handlers in
	 * onContextItemSelected check them again before acting.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = false;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean showShareAction = false;

	/**
	 * Compared against a live track's URI by isNewBadHtml; a live track whose URI equals it gets
	 * empty info instead of a metadata fetch. It is kept across recreation through the saved-state
	 * Bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog (id 2) is meant to be visible; cleared by that dialog's OK
	 * button or cancel, and saved so onCreate can tell that info must be waited for.
	 */
	boolean showingTrackInfo;
	/**
	 * Root of the inflated track info dialog, read by onPrepareDialog to fill fields and by
	 * onSaveInstanceState to capture the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Background task fetching details for pendingTrack; cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Text shown in the track info dialog, filled by showTrackInfo and saved in the Bundle so the
	 * dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Track whose details are being fetched while progress dialog 3 is up; null once the info
	 * arrives, fails or is cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * True only for a start without saved state; whichever of onServiceConnected or refreshList
	 * first sees both a playlist and a service may start track 0, then clears it.
	 */
	private boolean initialLoad;
	/**
	 * True when the playlist comes from the playlist manager rather than being built directly from
	 * resource arrays; decides whether onStop saves it and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * serviceBound is set on connection and serviceBinding while a bind is in flight; onStart
	 * binds only when both are false so the service is not bound twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True between cache service connection and onStop's unbind; onStart binds only when it is
	 * false.
	 */
	private boolean cacheBound;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheSyncTask cacheSyncTask;
	private LoadTask loadTask;
	/**
	 * Placeholder text and icon colours; applyTheme replaces both in onCreate and again when the
	 * toolbar swatch is ready.
	 */
	private int onColor = -536870913;
	private int offColor = -536870913;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarColor;
	/**
	 * A ringtone request parked while permission dialogs run; pendingType holds the context menu
	 * group (1 to 3), not the SetRingtoneService type, and -1 in either field means nothing is
	 * pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * Refreshed from preferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Set when a refresh spinner is requested before the options menu exists, so
	 * onCreateOptionsMenu can start it; also saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;

	private static boolean firstRun = true;

	/**
	 * Shared across all instances; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Phase of the paused-time blink: the next tick shows the time when true and hides it when
	 * false.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Screen rotation captured in onCreate; stays -1 if no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Runs each time the playback service connects: adopts the service reference, refreshes
	 * controls and reconciles playlists before any auto-start.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is a ServiceBinder holding a reference to the service, so the instance is
			// fetched from it rather than through an interface.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A paused player is reflected at once by blinking the current time.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				startBlinking();

			// If the service has no tracks it receives this playlist without auto-play. If its
			// playlist matches ours, the service's instance is adopted so both share one current
			// index and state, and the adapter is pointed at it. Otherwise the service keeps its
			// other playlist and isCurrentPlaylist stays false here.
			if (playlist != null && audioService != null) {
				Playlist temp = audioService.getPlaylist();
				if (temp == null || temp.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.matches(temp)) {
					playlist = temp;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(temp);
				}
				// On a first start, track 0 is played when the service is stopped, or when it is
				// paused on a different playlist; a paused session of this playlist is left alone.
				if (initialLoad) {
					boolean useServicePlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !useServicePlaylist))
						playTrack(0);
					initialLoad = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Same ServiceBinder pattern as the playback connection; on every connection the cache
			// service is asked to save under CACHE_FILENAME.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.requestSave(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			loadTask = null;
		}
	};

	// Toggles the current time display while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays, moving the seek bar and time label. It
	 * reschedules itself on the seek bar only while playing, so the loop ends on pause, and when
	 * onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 means the service reports none, so the label falls back to
					// 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Dispatches the control bar buttons; null views are ignored.
	 */
	public void onClick(View v) {
		if (v == null)
			return;

		switch (v.getId()) {
			// Play makes this playlist the service's playlist and sends the play action with the
			// playlist's current index, or 0 when there is no playlist, so a track picked with
			// prev/next while another list played starts here.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// When the service is playing this playlist, prev and next go to the service.
			// Otherwise only the local cursor moves and rows are redrawn; nothing starts playing.
			case R.id.prev:
				if (isCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			// Shuffle toggles between its two modes, each with a toast, based on the persisted
			// mode rather than the playlist's field.
			case R.id.indicator_shuffle:
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			case R.id.indicator_repeat:
				Playlist.RepeatMode mode = getSavedRepeatMode();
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
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up everything onStop tears down: both service bindings and three receivers, each
	 * guarded so a repeated onStart does not bind or register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// BIND_AUTO_CREATE creates the playback service if it is not already running; the
			// START action and player type 0 travel with the binding intent.
			Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Listens for the service's state, now-playing text, position, track and error broadcasts;
		// AudioServiceReceiver handles them.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				this.registerReceiver(audioReceiver, filter);
		}

		// Ringtone results from SetRingtoneService arrive here.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				this.registerReceiver(setRingtoneReceiver, filter);
		}
		// Load, expand, save and error results from the playlist manager arrive here and replace
		// the playlist.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				this.registerReceiver(playlistReceiver, filter);
		}
		// Disables the seek bar until the service is connected and playing this playlist.
		updateSeekBar();
	}

	/**
	 * Tears down in order: save an expandable playlist unless the manager is already saving or
	 * expanding, cancel cache sync, unbind both services, unregister all three receivers, then
	 * drop cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio230335_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistToService();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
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
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing trackTitleView makes the next updateSeekBar refill the title from the service;
		// clearing seekBar ends the progressUpdater loop.
		trackTitleView = null;
		seekBar = null;
		stopRefresh();
	}

	/**
	 * The playlist reaches the manager through a static setter rather than the intent, so it must
	 * be set before startService; the intent carries only the SAVE action and file name.
	 */
	private void savePlaylistToService() {
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.action.SAVE",
				null, this, Audio230335_PlaylistManager.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Audio230335_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * On return to the activity, an expandable playlist is refreshed from the manager's state:
	 * expanded again if it was expanded, or loaded from file with a maximum age of 86400000 ms (24
	 * × 60 × 60 × 1000, one day) if it was saved.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio230335_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the list scroll position and playback cursor every time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveListIndex();

		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stops the blinker and any info fetch so no callback reaches a destroyed activity, then drops
	 * the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinker.stop();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;

		audioService = null;
	}

	/**
	 * Reuses one Toast so rapid mode toggles replace the message instead of queueing several; null
	 * or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The same click listener serves both OK and Cancel, so it must tell them apart by the button
	 * argument; back or outside dismissal goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener)
				.create().show();
	}

	/**
	 * Saves the track info state and status text. The dialog's scroll offset is read from the live
	 * view only while the dialog shows, otherwise the last value stays in trackInfoScrollY and is
	 * not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Written only when non-null; onCreate then reads null for the missing key.
		if (pendingTrack != null)
			outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, pendingTrack);
		outState.putString(SAVED_STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds the screen: inflates the control bar, wires buttons, sets up the list, restores saved
	 * state, and then either starts a manager load or builds the playlist directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio230335_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id from the inflated layout's own root instead of giving it a new
			// one.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = AppColors.getDefaultColor(this);

		boolean waitForTrackInfo = false;
		// Restores the track info and refresh state. waitForTrackInfo is true when the info dialog
		// was showing or a fetch was in progress, and it makes the load below pass 0 instead of
		// one day as the maximum age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD_HTML);
			pendingTrack = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
			waitForTrackInfo = showingTrackInfo || pendingTrack != null;
			trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
		}
		// Only a fresh start, not a recreation, may auto-start playback.
		initialLoad = savedInstanceState == null;

		// When the manager is idle, an expandable playlist is requested from it and arrives later
		// through PlaylistManagerReceiver. A fixed one is built synchronously from the four
		// resource arrays, using the persisted modes.
		if (!Audio230335_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio230335_track_types, R.array.Audio230335_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || waitForTrackInfo ? 0 : 86400000L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// The same id is set in expandPlaylist, so both paths build playlists with the
				// same identity.
				playlistExpander.id = "Audio230335/playlist_712534_617121_230335";
				playlistExpander = playlistExpander.fromResources(this, R.array.Audio230335_track_files, R.array.Audio230335_track_titles, R.array.Audio230335_track_descriptions, R.array.Audio230335_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getSavedShuffleMode();
				playlistExpander.repeatMode = getSavedRepeatMode();
				playlistExpander.className = getClass().getName();
				playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			// The manager is already busy, for example after a rotation, so no new request is
			// started. A fresh start still derives the flags, and an ongoing expansion gets its
			// spinner back.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this, R.array.Audio230335_track_types, R.array.Audio230335_track_files);
				playlistExpandable = needRefreshAction;
			}
			if (Audio230335_PlaylistManager.isExpanding(this))
				startRefresh();
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 asks applyTheme to take its colours from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * A swatch of -1 leaves the control bar background unchanged, but the text colour is still
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null)
				controlLayout.setBackgroundColor(toolbarColor);
		}
		applyTheme(textColor);
	}

	/**
	 * Colour -1 means use the toolbar theme's text colour; any other value is used as is. offColor
	 * equals onColor unless the theme yields an inactive variant. Transport controls get onColor,
	 * while shuffle and repeat start with offColor until updateModeIcons recolours them by mode.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int colorAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (colorAttr != 0) {
				Context colorStyle = ThemeUtils.getThemedContext(this, colorAttr);
				onColor = ThemeUtils.getTextColor(colorStyle);
			}
		} else {
			onColor = color;
		}
		offColor = onColor;
		int colorAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (colorAttr != 0) {
			Context colorStyle = ThemeUtils.getThemedContext(this, colorAttr);
			offColor = ThemeUtils.getInactiveColor(colorStyle, onColor);
		}
		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null)
			img.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.pause);
		if (img != null)
			img.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(onColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(onColor);
		img = (ImageView) findViewById(R.id.prev);
		if (img != null)
			img.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.next);
		if (img != null)
			img.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null)
			img.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null)
			img.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(onColor);
	}

	/**
	 * The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the track index that onContextItemSelected reads back. An invalid index
	 * yields no entries. Ringtone needs a phone radio too.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && hasCellular())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (allowNotification)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (allowAlarm)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (allowShare)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		// The item id is the track index set in onCreateContextMenu; -1 means no track, so the
		// framework handles it.
		int index = item.getItemId();

		if (index == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			default:
				return super.onContextItemSelected(item);
			case 1:
				// Ringtone
				if (!allowRingtone)
					break;
				// When WRITE_SETTINGS is already allowed, the flow goes straight to the storage
				// permission step; otherwise the user is first sent to the system settings screen.
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
				break;
			case 2:
				// Notification
				if (!allowNotification)
					break;
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
				break;
			case 3:
				// Alarm
				if (!allowAlarm)
					break;
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
				break;
			case 4:
				// Share
				if (!allowShare)
					break;
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						// Share text describes the selected track; empty text falls back to the
						// app's label.
						String text = describeItem(selectedItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
						}
						sendIntent = new Intent(android.content.Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null)
					startActivity(sendIntent);
				break;
			case 6:
				// Track info
				AudioItem selectedItem = null;
				if (playlist != null)
					selectedItem = playlist.getItem(index);
				// Opening progress dialog 3 makes onPrepareDialog start the fetch for
				// pendingTrack.
				if (selectedItem != null) {
					selectedItem.type.isLive();
					pendingTrack = selectedItem;
					showDialog(3);
				}
				break;
			// Stream to cache downloads with auto-play. Without a bound cache service the same
			// request is sent as an intent, whose AUTOPLAY extra mirrors the third argument of
			// download. Items that are not cacheable, and live items, are skipped.
			case 11:
				// Stream to cache
				selectedItem = null;
				if (playlist != null)
					selectedItem = playlist.getItem(index);
				if (selectedItem == null || !selectedItem.isCacheable()) {
					break;
				}
				if (selectedItem.type.isLive()) {
					break;
				}
				if (audioCacheService != null) {
					audioCacheService.download(selectedItem.uri, false, true);
				} else {
					Intent cacheIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", selectedItem.uri);
					cacheIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
					startService(cacheIntent);
				}
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Same as stream to cache but without auto-play.
			case 12:
				// Download
				selectedItem = null;
				if (playlist != null)
					selectedItem = playlist.getItem(index);
				if (selectedItem == null || !selectedItem.isCacheable()) {
					break;
				}
				if (selectedItem.type.isLive()) {
					break;
				}
				if (audioCacheService != null) {
					audioCacheService.download(selectedItem.uri, false, false);
				} else {
					Intent cacheIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", selectedItem.uri);
					cacheIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
				break;
			// Cancelling needs the bound cache service; there is no intent fallback.
			case 13:
				// Cancel download
				if (playlist == null || audioCacheService == null) {
					break;
				}
				selectedItem = playlist.getItem(index);
				if (selectedItem == null) {
					break;
				}
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(selectedItem.uri);
				}
				break;
			// Play and Start share one path through playTrack.
			case 14:
				// Play
			case 15:
				// Start
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service plays this playlist and the row is
			// playable; auto-play is turned off before the action is sent.
			case 16:
				// Pause
				if (audioService == null || playlist == null || !playlist.isPlayable(index) || !isCurrentPlaylist())
					break;
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			case 17:
				// Stop
				if (audioService == null || playlist == null || !playlist.isPlayable(index) || !isCurrentPlaylist())
					break;
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			// Restart rewinds to 0 when this playlist is current, and resets the cached item
			// version when a cache service is bound; rows are redrawn only if either happened.
			case 18:
				// Restart
				boolean force = false;
				if (audioService == null || playlist == null)
					break;
				if (playlist.isPlayable(index) && isCurrentPlaylist()) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.setItemVersion(playlist.getUri(index), 0);
					force = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemVersion(playlist.getUri(index), 0);
					force = true;
				}
				if (force) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			// Removes the cached file, directly when the cache service is bound or through a
			// DELETE intent otherwise.
			case 19:
				// Delete download
				if (playlist == null)
					break;
				selectedItem = playlist.getItem(index);
				if (selectedItem == null)
					break;
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(selectedItem.uri);
				} else {
					Intent cacheIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", selectedItem.uri);
					startService(cacheIntent);
				}
				break;
		}

		return result;
	}

	/**
	 * Builds share text from the item. Example: title T, artist A, no album, year Y gives "T (A,
	 * Y)"; if the item has a URL, a space and the URI follow. With no title only the URI is used.
	 * The result is always wrapped in the listening_to string, and a null item wraps an empty
	 * string.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				text = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistSet = artist != null && artist.length() > 0;
				boolean albumSet = album != null && album.length() > 0;
				boolean yearSet = year != null && year.length() > 0;
				if (artistSet || albumSet || yearSet) {
					text += " (";
					if (artistSet) {
						text += artist;
						if (albumSet) {
							text += ", " + album;
						}
						if (yearSet)
							text += ", " + year;
					} else if (albumSet) {
						text += album;
						if (yearSet)
							text += ", " + year;
					} else if (yearSet) {
						text += year;
					}
					text += ")";
				}
				if (item.hasUrl()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0)
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Creates the adapter on first call and otherwise swaps its playlist, then scrolls to the
	 * index saved by saveListIndex (0 if none).
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio230335));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(SAVED_STATE_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		// Same first-start auto-play rule as in onServiceConnected; whichever runs first with both
		// playlist and service present does it.
		if (initialLoad && playlist != null && audioService != null) {
			boolean useServicePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !useServicePlaylist)) {
				playTrack(0);
			}
			initialLoad = false;
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions, such as those of rows no longer in the adapter, are ignored.
		if (index < 0)
			return;

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Broadcasts are ignored unless the service is playing this activity's playlist, so playback
	 * of another list does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylist())
				return;
			if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must be a PlaybackState name, since valueOf turns it into the
				// enum.
				String extra = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
				intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
				switch (state) {
					// Stopped resets the bar and time and clears the title, unless the title
					// already shows the no-track text.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Every state change redraws the rows so their playback indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no-track message. Non-empty text is blanked while the
				// service is stopped, unless the title already shows the no-track message.
				String text = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Share is kept and pinned to the action bar only when showShareAction is set; refresh is kept
	 * only when needRefreshAction is set. A spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Ticks the current shuffle and repeat entries each time the menu opens, using the persisted
	 * modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A false result hands the item to the base class. Shuffle items always do so after being
	 * handled, and repeat items do so when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					result = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					result = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					result = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Refresh saves the scroll position first so the re-expanded list reopens at the same
			// row.
			case R.id.refresh:
				saveListIndex();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// With a prepared service, the share text uses its now-playing text plus the current
			// item's URL. Otherwise it describes the playlist's current item, and it falls back to
			// the app label when nothing is found.
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasUrl()) {
						if (text.length() > 0)
							text += " ";
						text += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();
					text = describeItem(item2);
				}
				if (text.length() == 0)
					text = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				break;
			default:
				result = false;
				break;
		}

		if (!result)
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		else
			return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio230335_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Loads the banner again once delayed ads become available.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Marks that the instance is kept across a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible, which gives -1) plus the
	 * playlist's playback state and current index. commit writes synchronously.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(SAVED_STATE_LIST_INDEX, index);
					if (playlist != null) {
						editor.putString(SAVED_STATE_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(SAVED_STATE_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the file at the
	 * service's path exists.
	 */
	private boolean cachedFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Reconciles cache entries with the playlist and current playback off the UI thread, returning
	 * whether anything changed so onPostExecute can redraw rows. Cancellation is checked before
	 * each item.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		Audio230335 activity;

		@Override
		protected final Boolean doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean autoRemove = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					AudioItem currentItem = null;
					// When another playlist is playing, every item is compared with
					// AudioItem.empty(), and PLAYING or STREAMING entries are always set to
					// STOPPED because isCurrentPlaylist is false.
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					if (isCurrentPlaylist)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean isCurrentTrack = item.matches(currentItem);
						if (activity.audioCacheService.contains(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A flagged entry keeps its flag only when auto-remove is enabled and
							// its file exists; otherwise it is unflagged.
							if (cacheItem.flagged) {
								boolean keepIt = autoRemove && activity.cachedFileExists(uri);
								if (!keepIt) {
									activity.audioCacheService.setFlag(uri, false);
									changed = true;
								}
							}
							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, queued entries start downloading if they are
							// cacheable and not live.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLive())
									activity.audioCacheService.download(item.uri, false, false);
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!isCurrentPlaylist || !isCurrentTrack) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The service's current track gets STREAMING or PLAYING while playing, or
						// PAUSED while paused.
						if (isCurrentPlaylist) {
							if (isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the flag pass runs.
					for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						if (activity.audioCacheService.contains(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.flagged) {
								boolean keepIt = autoRemove && activity.cachedFileExists(uri);
								if (!keepIt) {
									activity.audioCacheService.setFlag(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			if (isCancelled())
				return;
			if (result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playlist manager results. Load and expand replace the playlist, reapply the
	 * persisted modes, sync the service and redraw; expand also stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service takes the new list when it
				// has none or its list matches the old one.
				boolean playNewList = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
					playNewList = true;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio230335_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// A loaded playlist is saved back through the manager straight away.
					savePlaylistToService();
					if (playNewList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null) {
						if (isCurrentPlaylist()
								&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							startBlinking();
					}
				}
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from resources.
				expandPlaylist();
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playNewList = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)))
					playNewList = true;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The manager was told to save after expanding, so unlike the load case no save is
				// requested here.
				Playlist loadedPlaylist = Audio230335_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (playNewList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefresh();
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must be a PlaylistStatus name; only an expansion error changes
				// the UI, by stopping the spinner.
				String extra = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
				if (extra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefresh();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service has no playlist, it just receives the new one. If its playlist differs
		// and does not match, the method returns without touching the service. If it matches, the
		// service's current track is carried over: its own index when that still points at the
		// playing item, else the item's position found by indexOf and then by URI. An invalid
		// result leaves the new playlist's index unchanged. Playback state is copied in either
		// case.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				if (!audioServicePlaylist.isEqualTo(playlist)) {
					if (!audioServicePlaylist.matches(newPlaylist))
						return;
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService
									.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentIndex = newPlaylist.indexOf(currentTrack);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Recolours both mode icons from the persisted modes.
	 */
	private void updateModeIcons() {
		setShuffleIconFor(getSavedShuffleMode());
		updateRepeatIcon(getSavedRepeatMode());
	}

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Forces the time visible so a stop does not leave it hidden mid-blink; nothing happens until
	 * the time view has been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Expanding the refresh action view shows progress; with no menu item yet, the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Views are looked up lazily and cached; onStop clears some caches so they are looked up
	 * again.
	 */
	private void setCurrentTime(String value) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(value);
	}

	private void setTotalTime(String value) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(value);
	}

	/**
	 * statusText remembers the title so it can be saved and restored across recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playing counts only for this playlist, and exactly one of play and pause stays visible.
		isPlaying = isPlaying && isCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Moves the local cursor, then plays only if the adapter has an item at that index and the
	 * service is connected. The play intent is reused as the bind intent when not bound; otherwise
	 * the seek bar refreshes at once. Nulling trackTitleView makes updateSeekBar refill the title.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The seek bar is looked up again each call. It is enabled only while the service plays this
	 * playlist; its max is the track duration, and progress polling starts if playing. User drags
	 * seek only while this playlist is current.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refilled only after its cached view was dropped, as onStop and
					// playTrack do.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylist())
								audioService.seekTo(progress);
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
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps SetRingtoneService types (1 ringtone, 2 notification, 4 alarm) to labels; any other
	 * value throws.
	 */
	private String getTypeName(int type) {
		switch (type) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * type is the context menu group and also serves as the permission request code. Once storage
	 * permission is held, groups are mapped to service types, so alarm group 3 becomes
	 * setRingtone(index, 4). Without permission the request goes out directly or after a rationale
	 * dialog, and its answer arrives in onRequestPermissionsResult.
	 */
	private void setRingtoneWithPermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		boolean needPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
		if (needPermission) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};
				DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType still holds the group here, so the request code
								// matches the cases in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio230335.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				};
				showConfirmDialog(msg, onOkClickListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}
		switch (type) {
			case 1:
				setRingtone(index, 1);
				break;
			case 2:
				setRingtone(index, 2);
				break;
			case 3:
				setRingtone(index, 4);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Confirming opens the system screen that grants WRITE_SETTINGS to this package, with request
	 * code 50; onActivityResult checks the result and resumes the parked request.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
						startActivityForResult(permissionIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingIndex = -1;
						break;
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		};
		showConfirmDialog(msg, onOkClickListener, onCancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from that settings screen, a still-parked request continues to the storage
		// permission step if the permission is now held; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1)
					setRingtoneWithPermission(pendingType, pendingIndex);
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 (M) WRITE_SETTINGS is granted at install, so no runtime check is needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Needs mounted external storage. Live streams are refused, and so is a ringtone on a device
	 * without a phone radio; otherwise SetRingtoneService gets the item, the playlist folder and
	 * the type.
	 */
	private void setRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG)
								.show();
						return;
					}
					if (!hasCellular() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Request codes are context menu groups 1 to 3, mapped to service types 1, 2 and 4. The parked
	 * request is cleared whatever the code or result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingIndex, 1);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingIndex, 2);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingIndex, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * The manager loads PLAYLIST_FILENAME, receiving maxAgeMillis as the maximum age, and answers
	 * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.action.LOAD",
				null, this, Audio230335_PlaylistManager.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon and persists it
	 * under REPEAT_MODE; null or empty toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * OFF shows the repeat icon in offColor, ONE_TRACK the repeat-one icon in onColor, and
	 * ALL_TRACKS the repeat icon in onColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = offColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = onColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = onColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A named preferences file for the modes, separate from getPreferences, which saveListIndex
	 * uses.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Enabling shuffle reshuffles the local playlist. The service's playlist is reshuffled only
	 * when its order differs from the local one, so a shared or already equal list is not shuffled
	 * again. The mode is persisted under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			boolean needShuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
			playlist.shuffleMode = shuffleMode;
			if (needShuffle)
				playlist.shuffle();
		}
		Playlist temp = audioService != null ? audioService.getPlaylist() : null;
		if (temp != null) {
			boolean needShuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
			temp.shuffleMode = shuffleMode;
			if (needShuffle && (playlist != null ? !temp.hasSameOrder(playlist) : true))
				temp.shuffle();
		}
		setShuffleIconFor(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * SEQUENTIAL resets the drawable with offColor; SHUFFLE keeps the drawable and uses onColor.
	 */
	private void setShuffleIconFor(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = offColor;
					break;
				case SHUFFLE:
					color = onColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A missing TelephonyManager counts as having a radio; PHONE_TYPE_NONE means no phone radio.
	 */
	private boolean hasCellular() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as the default; valueOf needs a valid enum name. The
	 * fallbacks to the playlist, the service or SEQUENTIAL apply only if no preferences object is
	 * returned.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String stringMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(stringMode);
		}
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Same pattern as getSavedShuffleMode, with key REPEAT_MODE and default OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String stringMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(stringMode);
		}
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Gives the manager a playlist built with this screen's id and persisted modes, parked through
	 * the static setter, plus the four resource array ids. It asks for a save after expanding and
	 * shows the spinner; the result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio230335_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio230335/playlist_712534_617121_230335";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getSavedShuffleMode();
		playlistExpander.repeatMode = getSavedRepeatMode();
		playlistExpander.className = getClass().getName();
		Playlist currentPlaylist = playlistExpander.build();
		Audio230335_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio230335_track_files);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio230335_track_titles);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio230335_track_descriptions);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio230335_track_types);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefresh();
	}

	/**
	 * Posts to the handler, created with the activity on its thread, so dialog work runs there. It
	 * closes progress dialog 3, fills the info fields and opens dialog 2. Null info (a fetch
	 * error) and empty info both leave only title and description.
	 */
	void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
		infoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					trackInfoTitle = track.title;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = "";
					if (info != null && info != TrackInfo2.empty()) {
						String lineEnd = System.getProperty("line.separator");
						// A song title is added below the title after two line separators.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = track.title;
							trackInfoTitle += lineEnd;
							trackInfoTitle += lineEnd;
							trackInfoTitle += info.getSongTitle();
						}
						// Builds five lines: online or offline, current of unique listeners,
						// peak, maximum, and bitrate.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						trackInfoShoutcast += lineEnd;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						trackInfoShoutcast += lineEnd;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
						trackInfoShoutcast += lineEnd;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
						trackInfoShoutcast += lineEnd;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Dialog 2 shows track info and keeps its view in trackInfoView; closing it either way clears
	 * showingTrackInfo. Dialog 3 is the indeterminate fetch progress, and cancelling it cancels
	 * the task.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
		} else if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(Audio230335.this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * For dialog 2, each of the five sections shows only when its text is non-empty. For dialog 3,
	 * the fetch for pendingTrack starts, or the dialog is closed when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the description is laid out; an
							// immediate scroll could be clamped to the old height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem track = pendingTrack;
			if (track != null) {
				// Live tracks fetch stream metadata unless their URI equals lastBadHtml, in which
				// case empty info is shown at once.
				if (track.type.isLive()) {
					if (isNewBadHtml(track.uri)) {
						pendingTrack = track;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfo(track, info);
							}

							@Override
							public void onTrackInfoError(String item, Exception e) {
								showTrackInfo(track, null);
							}
						};
						StreamMetadataTask streamTask = new StreamMetadataTask(listener);
						infoTask = streamTask;
						streamTask.execute(track.uri);
					} else {
						showTrackInfo(track, TrackInfo2.empty());
					}
				} else {
					pendingTrack = track;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackInfo2 info) {
							showTrackInfo(track, info);
						}

						@Override
						public void onTrackInfoError(String item, Exception e) {
							showTrackInfo(track, null);
						}
					};
					if (track.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							// Asset paths are prefixed with the playlist folder when one is set;
							// for example folder f and URI a.mp3 open f/a.mp3.
							String fullFilename = track.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								fullFilename = folder + "/" + fullFilename;

							AssetFileDescriptor afd = getAssets().openFd(fullFilename);
							assetTask.execute(afd);
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch is dropped and the progress
							// dialog is removed in a post, after the current prepare pass.
							e.printStackTrace();
							infoTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(listener);
						infoTask = fileTask;
						fileTask.execute(track.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * True when the URI is non-null and differs from lastBadHtml; a null URI gives false.
	 */
	private boolean isNewBadHtml(String pathAndFilename) {
		return pathAndFilename != null && !pathAndFilename.equals(lastBadHtml);
	}
}
