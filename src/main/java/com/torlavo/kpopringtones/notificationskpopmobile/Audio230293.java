/*
 * Shows a playlist of audio tracks in a RecyclerView with a transport bar, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks downloaded copies. The
 * playlist is either built at once from resource arrays in onCreate or, when expandable, loaded,
 * expanded and saved by Audio230293_PlaylistManager, whose broadcasts PlaylistManagerReceiver
 * installs through syncQueue and setupAdapter. onStart binds both services and registers three
 * receivers, and onStop undoes all of it, so broadcast-driven UI updates happen only between those
 * two calls. Setting a ringtone, notification or alarm sound goes through a two-stage permission
 * flow in which pendingPermissionRequest and pendingTrackIndex carry the choice across the
 * asynchronous results. Shuffle and repeat modes are stored in shared preferences and applied to
 * both the local playlist and the service's playlist.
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

public class Audio230293 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Dialog ids for showDialog: DIALOG_BUSY shows a spinner while a metadata task runs, and the
	 * task's result then opens DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_BUSY = 3;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsThenSet;
	 * onActivityResult matches it to resume a pending sound assignment.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * These values serve both as requestPermissions request codes and as the stored
	 * pendingPermissionRequest, so onRequestPermissionsResult and checkWritePermissionThenSet map
	 * each one back to a RingtoneManager type.
	 */
	private static final int PERMISSION_SET_RINGTONE = 1;
	private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_SET_ALARM_SOUND = 3;

	// context menu groups
	private static final int RINGTONE = 1;
	/**
	 * Each group id selects the action in onContextItemSelected, while the item id carries the
	 * playlist position, so one group value serves every row; onCreateContextMenu adds only the
	 * RINGTONE, NOTIFICATION_SOUND, ALARM_SOUND, SHARE and TRACK_INFO groups.
	 */
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 3;
	private static final int SHARE = 4;
	private static final int TRACK_INFO = 6;
	private static final int QUEUE_AND_PLAY = 11;
	private static final int QUEUE_FILE = 12;
	private static final int CLEAR_NAME_ONLY = 13;
	private static final int PLAY = 14;
	private static final int PLAY_NOW = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int REWIND = 18;
	private static final int DELETE_NAME_ONLY = 19;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private MenuItem refreshMenuItem;

	/**
	 * -1 means unset; onCreate replaces it with AppColors.getDefaultColor, and it is then passed
	 * to AppColors.getLabel for the fallback share text.
	 */
	int themeColorIndex = -1;

	private Playlist playlist;

	/**
	 * True only when onCreate received no saved state; consumed by setupAdapter or
	 * onServiceConnected, whichever first has both a playlist and a service, so track 0 is
	 * auto-played at most once.
	 */
	private boolean needsInitialLoad;

	/**
	 * Set by expandRefreshAction when the refresh menu item does not exist yet, so
	 * onCreateOptionsMenu can show the progress spinner later; saved across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the track resources must go through the playlist manager; it decides the
	 * asynchronous load in onCreate, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * Read by onCreateOptionsMenu to keep or remove the refresh item; saved and restored with the
	 * instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied by a
	 * posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for every new result.
	 */
	int trackInfoScrollY;

	/**
	 * Filled by fillTrackInfo and read by onPrepareDialog, where a null or empty value hides that
	 * field's heading, divider line and text together.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose track info is being fetched; set by the TRACK_INFO menu action before DIALOG_BUSY
	 * is shown, read by onPrepareDialog to start the lookup, and cleared when the result arrives
	 * or the busy dialog is cancelled. It is saved as a parcelable, so a recreated activity
	 * restarts the lookup.
	 */
	AudioItem contextItem;

	/**
	 * Compared by isNewHtml with a live item's uri: an equal uri skips the metadata task and shows
	 * empty info instead. Restored from saved state in onCreate.
	 */
	volatile String lastBadHtml = null;

	/**
	 * The running metadata task, kept so that cancelling the busy dialog or onDestroy can stop it.
	 */
	TrackInfoTask pendingTask;

	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * -1 means nothing pending; both are set before any permission dialog so results arriving
	 * later through onActivityResult or onRequestPermissionsResult know which track and sound type
	 * to apply.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	private static boolean isFirstRun = true;

	/**
	 * Last toolbar colour from onToolbarSwatchReady, applied as the music controls background.
	 */
	private int toolbarColor;

	private AudioServiceReceiver serviceReceiver;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;


	/**
	 * Tracks the cache service binding; onStart binds only while false and onStop unbinds only
	 * while true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;

	private View trackInfoView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Replaced by applyToolbarColors; defaultTint colours the transport buttons and time and title
	 * texts.
	 */
	private int defaultTint = 0xdfffffff;

	/**
	 * Colour for the shuffle and repeat indicators in their off state, derived from defaultTint in
	 * applyToolbarColors.
	 */
	private int activeTint = 0xdfffffff;

	/**
	 * serviceBindRequested stops onStart from issuing a second bindService while the first
	 * connection is still pending; onStop resets both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;

	/**
	 * Each flag gates its entry both when onCreateContextMenu builds the menu and again when
	 * onContextItemSelected handles the choice.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	/**
	 * shareEnabled gates the context-menu share entry; shareAsAction decides whether the options
	 * menu keeps its share item as an always-shown toolbar action or removes it.
	 */
	private boolean shareEnabled = false;
	private boolean shareAsAction = false;

	/**
	 * True while the track info dialog is up; its OK button and cancel clear it. Saved so that
	 * onCreate, seeing it set, passes a max age of 0 to loadPlaylist.
	 */
	boolean showingTrackInfo;

	/**
	 * Static, so all instances share one checker; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Each tick toggles the current-time view between visible and invisible, making the time
	 * blink; it is started when playback is paused and stopped on Preparing, Playing and Stopped,
	 * each of which also forces the view visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			}
	);

	/**
	 * Visibility applied on the next blink tick; it starts false, so the first tick hides the
	 * time.
	 */
	private boolean blinkVisible = false;

	/**
	 * Last text given to setTrackTitle, saved and restored so the title survives recreation; the
	 * Stopped and now-playing handlers compare it with the no_track string.
	 */
	private String statusText;

	/**
	 * Created on the main thread with the activity, so runnables posted from task callbacks run on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private LoadTask cacheServiceTask;

	/**
	 * Reschedules itself every 1000 ms while the service is playing, so the ticker stops on its
	 * own once playback pauses or stops; a position of -1 sets progress -1 and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// onStop nulls seekBar, so a tick that fires after onStop returns without
			// rescheduling.
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Binding callbacks for the playback service; connecting refreshes the UI and then reconciles
	 * the local playlist with the service's.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a serviceRef whose get() yields the service instance, cast here
			// to AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;

			// The UI is refreshed from the service's state before the playlist sync below runs.
			refreshPlayerUi();

			// A service already paused when the activity connects starts the time blinking
			// straight away.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) titleBlinker.start();
			}

			// sync audioService playlist with our playlist
			if (playlist != null && audioService != null) {
				// If the service holds a non-empty list matching ours, its instance is adopted so
				// both sides share one current index and state; if the lists differ the service
				// keeps its own list; with no service list, ours is handed to it. startIndex and
				// auto-play are reset whenever a list is adopted or handed over.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.matches(serviceList)) {
						playlist = serviceList;

						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// needsInitialLoad is true only on a fresh start with no saved state. It
				// auto-plays track 0 at most once, under the same rules as setupAdapter, and is
				// then cleared, so a reconnect after onStop does not restart playback.
				if (needsInitialLoad) {
					boolean playableServiceList = playlist.matches(audioService.getPlaylist());
					// Example: a stopped service plays track 0; a service paused on another list
					// also plays track 0; a service paused on this same list is left alone.
					if (audioService.isStopped() || (audioService.isPaused() && !playableServiceList)) {
						playTrack(0);
					}

					needsInitialLoad = false;
				}
			}

			// Indicators are drawn from the stored preferences, not from the service.
			updateShuffleIndicator(getShuffleMode());

			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};


	/**
	 * On each connect the cache service is asked to save to this activity's own cache file name.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheServiceBound = true;

			cacheService.requestSave("Audio230293_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheServiceTask = null;
		}
	};

	/**
	 * Every entry uses the row position as its item id, which onContextItemSelected reads back
	 * through getItemId. A null item gets the generic header and no track info entry.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					contextMenu.setHeaderTitle(item.title);

					int msgId = R.string.audio_context_menu_track_info;

					contextMenu.add(TRACK_INFO, position, 0, msgId);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry needs both the flag and a phone radio; setRingtone repeats
				// the telephony check.
				if (ringtoneEnabled) {
					if (hasTelephony())
					contextMenu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled) {
					contextMenu.add(NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled) {
					contextMenu.add(ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					contextMenu.add(SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The item id is the playlist index set in onCreateContextMenu, and -1 goes to super. Cases
	 * that return true skip the trailing analytics calls; only PLAY, PLAY_NOW and a queued
	 * cacheable QUEUE_AND_PLAY break out and reach them.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				// When system settings are already writable the flow moves straight to the storage
				// permission check; otherwise the write-settings screen opens first and
				// onActivityResult resumes from there.
				case RINGTONE: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							checkWritePermissionThenSet(PERMISSION_SET_RINGTONE, index);
						} else {
							requestWriteSettingsThenSet(PERMISSION_SET_RINGTONE, index);
						}
					}
					return true;
				}

				case NOTIFICATION_SOUND: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkWritePermissionThenSet(PERMISSION_SET_NOTIFICATION_SOUND, index);
						} else {
							requestWriteSettingsThenSet(PERMISSION_SET_NOTIFICATION_SOUND, index);
						}
					}
					return true;
				}

				case ALARM_SOUND: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkWritePermissionThenSet(PERMISSION_SET_ALARM_SOUND, index);
						} else {
							requestWriteSettingsThenSet(PERMISSION_SET_ALARM_SOUND, index);
						}
					}
					return true;
				}

				// Builds a text/plain ACTION_SEND intent from describeItem; a missing item or
				// playlist shows a toast and sends nothing.
				case SHARE: {
					if (shareEnabled) {
						intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String message = describeItem(audioItem);

								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppColors.getLabel(this, themeColorIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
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
					return true;
				}

				// Only stores the item and shows the busy dialog; onPrepareDialog for DIALOG_BUSY
				// starts the actual lookup.
				case TRACK_INFO: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							boolean shoutCast = audioItem.type.isLive();

							contextItem = audioItem;

							showDialog(DIALOG_BUSY);
						}
					}
					return true;
				}

				// Only cacheable, non-live items are queued; a bound cache service is called
				// directly, otherwise the service is started with a DOWNLOAD intent whose AUTOPLAY
				// extra is true.
				case QUEUE_AND_PLAY: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
								startService(intent);
							}
							break;
						}
					}
					return true;
				}

				// Same routing as QUEUE_AND_PLAY, but the intent path sets AUTOPLAY to false.
				case QUEUE_FILE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
								return true;
							}
							intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
					return true;
				}

				// Cancels the item's download, but only while the cache service is bound.
				case CLEAR_NAME_ONLY: {
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;
				}

				case PLAY:
				case PLAY_NOW: {
					playTrack(index);
					break;
				}

				// Acts only when the service is playing this playlist and the row is its current
				// track, so pausing any other row does nothing.
				case PAUSE: {
					if (audioService != null && playlist != null) {
						boolean matchesCurrent = playlist.matches(audioService.getPlaylist());

						if (matchesCurrent && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					return true;
				}

				case STOP: {
					if (audioService != null && playlist != null) {
						boolean matchesCurrent = playlist.matches(audioService.getPlaylist());

						if (matchesCurrent && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					return true;
				}

				// For the current track, seeks to 0 and resets the cached item version; for any
				// other row only the version is reset, when the cache service is bound. Rows are
				// redrawn only if something changed.
				case REWIND: {
					if (audioService != null && playlist != null) {
						boolean modified = false;
						boolean matchesCurrent = playlist.matches(audioService.getPlaylist());
						if (matchesCurrent && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemVersion(playlist.getUri(index), 0);
							}
							modified = true;
						} else if (cacheService != null) {
							cacheService.setItemVersion(playlist.getUri(index), 0);
							modified = true;
						}
						if (modified) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				}

				// Deletes the cached copy through the bound service, or by starting the service
				// with a DELETE intent carrying the uri.
				case DELETE_NAME_ONLY: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
								return true;
							} else {
								intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
								startService(intent);
								return true;
							}
						}
					}
					return true;
				}

				default: {
					return super.onContextItemSelected(item);
				}
			}

			getEventName();
			getActivityTitleForAnalytics();

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Play hands our playlist to the service and plays the current index (0 with no playlist).
	 * Prev and next send service actions only while it plays this playlist; otherwise they just
	 * move the local cursor and redraw rows without playing.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent intent;
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
				if (isPlayingThisPlaylist) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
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
				boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
				if (isPlayingThisPlaylist) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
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
				// Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode mode = getRepeatMode();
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
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio230293_activity_title);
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
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Order matters: the controls stub must be inflated before its buttons are looked up, and the
	 * saved state must be read before the playlist source is chosen, since it sets the load age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio230293_activity_title);

		// setInflatedId(NO_ID) keeps the inflated layout's own root id, which onToolbarSwatchReady
		// later finds as R.id.music_controls.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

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

		// use a linear layout manager
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColorIndex == -1) {
			themeColorIndex = AppColors.getDefaultColor(this);
		}

		// showingStateLoaded becomes true if the info dialog was open or a lookup was in flight;
		// example: rotating with the dialog open makes loadPlaylist use a max age of 0 instead of
		// 24 hours.
		boolean showingStateLoaded = false;
		if (savedInstanceState != null) {
			showingStateLoaded = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingStateLoaded;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			contextItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (contextItem != null) {
				showingStateLoaded = true;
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

		// Only a fresh start, with no saved state, may auto-play.
		needsInitialLoad = savedInstanceState == null;

		// With the manager idle, an expandable playlist is requested asynchronously, while a fixed
		// one is built at once from the four resource arrays and bound. If the manager is busy,
		// its broadcast will deliver the playlist later; the flags are computed only on a fresh
		// start, and the spinner is shown only while it expands.
		if (!Audio230293_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio230293_track_types, R.array.Audio230293_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !showingStateLoaded ? 86400000L : 0L); // 24 hours
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio230293/playlist_712534_617121_230293";

				Playlist.PlaylistExpander resourceExpander =
						expander.fromResources(this, R.array.Audio230293_track_files, R.array.Audio230293_track_titles, R.array.Audio230293_track_descriptions,
								R.array.Audio230293_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();

				playlist = resourceExpander.build();

				setupAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio230293_track_types, R.array.Audio230293_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio230293_PlaylistManager.isExpanding(this)) {
				expandRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 selects the tint from the toolbar theme
		applyToolbarColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The busy dialog's cancel only acts while a task is pending: it cancels the task, clears
	 * contextItem and removes the dialog so the next showDialog builds a fresh one. The info
	 * dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_BUSY: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							contextItem = null;
							removeDialog(DIALOG_BUSY);
						}
					}
				});
				return dialog;
			}

			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			}

			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Runs on every showDialog. For DIALOG_TRACK_INFO it refills the view from the trackInfo
	 * fields; for DIALOG_BUSY it starts the lookup for contextItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					// Display title, artist, album, year, shoutcast,
					// description
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String text = trackInfoTitle;
						// An empty or missing title falls back to the track_has_no_title string
						// rather than hiding the field.
						if (text == null || text.length() == 0) {
							text = getString(R.string.track_has_no_title);
						}
						textView.setText(text);
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog view has been laid
							// out; otherwise scrollTo would have no content height to move within.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
			}
		} else if (id == DIALOG_BUSY) {
			// Three routes: a live item with a new uri runs StreamMetadataTask, a live item whose
			// uri equals lastBadHtml shows empty info at once, an asset runs AssetInfoTask, and
			// anything else runs FileInfoTask on its uri. Each task reports through the listener
			// to showTrackInfo.
			if (contextItem != null) {
				final AudioItem audioItem = contextItem;
				if (audioItem.type.isLive()) {
					if (isNewHtml(audioItem.uri)) {
						contextItem = audioItem;

						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfo(audioItem, info);
							}
						};

						StreamMetadataTask task = new StreamMetadataTask(listener);

						pendingTask = task;

						task.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else {
					contextItem = audioItem;

					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackInfo2 info) {
							showTrackInfo(audioItem, info);
						}
					};

					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);

						pendingTask = task;

						try {
							String filename = audioItem.uri;
							AssetFileDescriptor assetDescriptor;

							// Asset path example: folder "audio" and file "a.mp3" open
							// "audio/a.mp3"; a null or empty folder opens "a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder == null || "".equals(folder)) {
								assetDescriptor = getAssets().openFd(filename);
							} else {
								assetDescriptor = getAssets().openFd(folder + "/" + filename);
							}

							task.execute(assetDescriptor);
						} catch (IOException e) {
							// On failure the pending state is cleared and empty info is posted, so
							// the busy dialog is still replaced.
							e.printStackTrace();

							pendingTask = null;
							contextItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, TrackInfo2.empty());
									}
								});
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(listener);

						pendingTask = task;

						task.execute(audioItem.uri);
					}
				}
			} else {
				// With no item to look up, for example when the dialog is re-prepared after
				// recreation, the busy dialog is removed on the next loop pass.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_BUSY);
						}
					});
				}
			}
		}
	}

	/**
	 * The share item stays as an always-shown toolbar action with an icon only when shareAsAction
	 * is set. The refresh item is kept and remembered only when needRefreshAction is set, and a
	 * spinner requested before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction) {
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
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				expandRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = subMenu.findItem(checkedId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case OFF: {
						checkedId = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK: {
						checkedId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						checkedId = R.id.repeat_mode_all;
						break;
					}
				}

				MenuItem repeatItem = subMenu.findItem(checkedId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh stores list and playback state, then re-expands the playlist. The shuffle cases
	 * leave handled false, so the item is also passed to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			// Prefers the service's now-playing text plus the item's URL, for example "listening
			// to Song" followed by a space and the uri; without a prepared service it describes
			// the local current item, and with nothing at all it uses the app label.
			case R.id.share: {
				String message = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeItem(playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppColors.getLabel(this, themeColorIndex));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}

			// The repeat choices are handled only while a playlist exists.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}

			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				break;
			}

			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

				break;
			}
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	/**
	 * Stops the blinker, cancels any metadata task and drops the service reference; the bindings
	 * themselves were already released in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		titleBlinker.stop();

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		contextItem = null;

		audioService = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// List position and playback state are written on every pause.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The scroll offset is read only while the info dialog is showing; the other keys are always
	 * written so onCreate can restore them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (contextItem != null) {
			outState.putParcelable("GettingTrackInfo", contextItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * A toolbarColor of -1 leaves the controls background unchanged; the tint is always forwarded,
	 * where -1 means it is derived from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int tint) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(tint);
	}

	/**
	 * Only the first grant result is checked, and the pending request is cleared after every
	 * result, including request codes that go to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case PERMISSION_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case PERMISSION_SET_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default : {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Called when the user returns from the write-settings screen: if settings are now writable
	 * and a request is pending, the flow continues to the storage permission check; otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					checkWritePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * For an expandable playlist, a stored EXPANDED status triggers a fresh expansion and SAVED a
	 * reload with a 24-hour age; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio230293_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); // 24 hours
			}
		}
	}

	/**
	 * Binds both services, registers each receiver once through its null guard, and refreshes the
	 * UI; onServiceConnected refreshes it again once the binding completes.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230293.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230293.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230293.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist when the manager is idle, cancels the cache sync, and unbinds
	 * and unregisters everything from onStart. seekBar and trackTitleView are dropped so the next
	 * refresh finds them again and any pending progress tick stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio230293_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		collapseRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reconciles cache entries with the playlist and the service off the UI thread; the activity
	 * field must be set before execute, since doInBackground reads it. It returns a Boolean
	 * telling whether any entry changed, and onPostExecute redraws the rows only if the task was
	 * not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		Audio230293 activity;

		@Override
		protected final Object doInBackground(Object[] arg0) {
			Playlist playlist = activity.playlist;
			boolean modified = false;
			if (playlist != null && activity.cacheService != null) {
				// A flag is cleared unless both values hold: caching is enabled and the file
				// exists. Example: flagged, caching enabled, file present keeps the flag; if the
				// file is missing, the flag is cleared.
				boolean deleteAfterPlay = CachePreferences.isCacheEnabled();
				boolean queueAfterPlay = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean serviceListMatchesCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, serviceItem stays empty, so no row
					// matches it.
					AudioItem serviceItem = AudioItem.empty();

					if (serviceListMatchesCurrent) {
						serviceItem = activity.audioService.getCurrentItem();
					}

					int queueCount = activity.playlist.size();
					for (int i = 0; i < queueCount; i++) {
						// Cancellation is checked before each row so onStop can cut a long loop
						// short.
						if (isCancelled()) {
							break;
						}

						AudioItem queueItem = activity.playlist.getItem(i);
						if (queueItem != null) {
							String filename = queueItem.uri;
							boolean matchesServiceItem = queueItem.matches(serviceItem);

							if (activity.cacheService.contains(filename)) {
								CacheItem cacheItem = activity.cacheService.getItem(filename);
								if (cacheItem.flagged && !(deleteAfterPlay && activity.cachedFileExists(filename))) {
									activity.cacheService.setFlag(filename, false);
									modified = true;
								}

								CacheItem.CacheState operation = cacheItem.state;

								if (queueAfterPlay && (operation == CacheItem.CacheState.QUEUED)) {
									if (queueItem.isCacheable() && !queueItem.type.isLive()) {
										activity.cacheService.download(queueItem.uri, false, false);
									}
								} else if (operation == CacheItem.CacheState.PLAYING || operation == CacheItem.CacheState.STREAMING) {
									if (!serviceListMatchesCurrent || !matchesServiceItem) {
										activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}

							// The row matching the service's current item takes its state from the
							// service: STREAMING or PLAYING while playing, PAUSED while paused.
							if (serviceListMatchesCurrent && matchesServiceItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
									}

									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the flag cleanup runs.
					int queueCount = activity.playlist.size();
					for (int i = 0; i < queueCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem queueItem = activity.playlist.getItem(i);
						if (queueItem != null) {
							String filename = queueItem.uri;

							if (activity.cacheService.contains(filename) && activity.cacheService.getItem(filename).flagged
									&& !(deleteAfterPlay && activity.cachedFileExists(filename))) {
								activity.cacheService.setFlag(filename, false);
								modified = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * With -1 the default tint is the toolbar theme's text colour, left as it was if the theme
	 * attribute is missing; any other value is used as given. activeTint is an inactive variant of
	 * defaultTint when a toolbar theme exists, otherwise equal to it.
	 */
	private void applyToolbarColors(int tint) {
		ImageView imageView;
		TextView textView;

		if (tint == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				defaultTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			defaultTint = tint;
		}

		activeTint = defaultTint;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			activeTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultTint);
		}

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(defaultTint);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(defaultTint);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(defaultTint);
		}
	}

	/**
	 * Asks the playlist manager to load the stored JSON playlist with the given max age; the
	 * outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		// start PlaylistManager service
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230293.PlaylistManager.action.LOAD", null, this, Audio230293_PlaylistManager.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230293_playlist.json");
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Hands the manager a base playlist carrying the id, modes and class name, then sends the four
	 * resource ids and asks it to save after expanding. The spinner shown here is collapsed by
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230293.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio230293_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio230293/playlist_712534_617121_230293";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Audio230293_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230293_track_files);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230293_track_titles);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230293_track_descriptions);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230293_track_types);

		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230293_playlist.json");
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		expandRefreshAction();
	}

	/**
	 * The playlist is passed through the manager's static setter, so that call must come before
	 * startService.
	 */
	private void savePlaylist() {
		// start PlaylistManager service
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230293.PlaylistManager.action.SAVE", null, this, Audio230293_PlaylistManager.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230293_playlist.json");
		Audio230293_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter the first time, or swaps in the new playlist, then scrolls to the
	 * "listIndex" written by savePlaybackState, and finally runs the one-time auto-play.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}

		boolean playableServiceList = false;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, // context menu listener
					playlist, R.layout.audio_list_row_audio230293));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		{
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int topIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(topIndex);
				}
			}
		}

		if (needsInitialLoad && playlist != null && audioService != null) {
			playableServiceList = playlist.matches(audioService.getPlaylist());

			boolean auto = false;
			if (audioService.isStopped()) {
				auto = true;
			} else if (audioService.isPaused() && !playableServiceList) {
				auto = true;
			}

			// Example: a fresh start with the service stopped plays track 0 and clears
			// needsInitialLoad, so later calls never auto-play again.
			if (auto) {
				playTrack(0);
			}
			needsInitialLoad = false;
		}
	}

	// carries the service's current track over into a newly loaded playlist
	private void syncQueue(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// prepare is called before isEqualTo.
				Playlist.prepare();
				// The service's list is compared with the old field playlist, not with
				// newPlaylist; a service playing an unrelated list is left untouched by the early
				// return.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept only if its item is the service's current item;
					// otherwise the current item is searched in the new list, first as an item and
					// then by uri. Example: the service's index 3 holds a different item, the item
					// is found at 5, and the new list's current index becomes 5.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached even when the service has no playlist, so the service always ends up holding
			// newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		// TrackInfo2.empty() is compared by reference, as the sentinel for no metadata. For
		// example, title "Song" and stream title "Live" give "Song", two line breaks, then "Live".
		if (info != null && info != TrackInfo2.empty()) {
			String lineBreak = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// A non-zero status reads as online; the remaining lines show listener counts, peak
			// and maximum listeners, and bitrate.
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineBreak
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+ lineBreak
					+ getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ lineBreak
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ lineBreak
					+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always blanked, so onPrepareDialog hides those sections; the
		// description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * May be called from a task callback: the pending state is cleared at once, and the dialog
	 * swap runs on the handler so the busy dialog is removed before the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		contextItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_BUSY);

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
	 * Returns true for any non-null value that differs from lastBadHtml, including when
	 * lastBadHtml is null; a null argument returns false.
	 */
	private boolean isNewHtml(String html) {
		if (html != null) {
			if (lastBadHtml == null || !lastBadHtml.equals(html)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Requires a bound cache service and a non-empty uri before checking the cache path on disk.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Example: title "T", artist "A", album "B" and no year give "T (A, B)", followed by a space
	 * and the uri when the item has a URL. A missing title yields the uri alone; the result is
	 * always wrapped in the listening_to string, even when empty.
	 */
	private String describeItem(AudioItem item) {
		String result = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasArtist || hasAlbum || hasYear) {
					// add parentheses
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (item.hasUrl()) {
					// add URL
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				result = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					result = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				id = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				id = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				id = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return getString(id);
	}

	/**
	 * The pending request is recorded first. Without storage permission, a rationale dialog or a
	 * direct request follows, and the answer returns to onRequestPermissionsResult; a declined or
	 * cancelled dialog clears the pending request. With permission, the sound is set at once and
	 * the pending request cleared.
	 */
	private void checkWritePermissionThenSet(final int permissionRequest, final int index) {
		pendingPermissionRequest = permissionRequest;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio230293.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);

								break;
							}

							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}

							default: {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
			}
		} else {
			switch (permissionRequest) {
				case PERMISSION_SET_RINGTONE: {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case PERMISSION_SET_NOTIFICATION_SOUND: {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case PERMISSION_SET_ALARM_SOUND: {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so it reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}


	/**
	 * Opens the ACTION_MANAGE_WRITE_SETTINGS screen for this package; the result returns to
	 * onActivityResult under REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsThenSet(final int permissionRequest, final int index) {
		pendingPermissionRequest = permissionRequest;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettingsIntent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
						startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);

						break;
					}

					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					}

					default: {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Needs mounted external storage, a playlist, a valid index and a non-live item, and a
	 * ringtone also needs telephony; each failed check shows a toast. On success the item, folder
	 * and type go to SetRingtoneService, which reports back by broadcast.
	 */
	private void setRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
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
	 * The seek bar is looked up again each time because onStop drops it. It is enabled only while
	 * the service plays this playlist; when prepared, the max, position, total time and progress
	 * ticker follow the service.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean isPlayingThisPlaylist = isPlayingThisPlaylist();

			if (audioService != null && isPlayingThisPlaylist) {
				seekBar.setEnabled(true);

				boolean isPrepared = audioService.isPrepared();

				if (isPrepared) {
					seekBar.setMax(audioService.getDuration());

					// The title is set only when trackTitleView is null, which playTrack and
					// onStop arrange to force an update.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int playPosition= audioService.getPosition();
					String text;
					if (playPosition != -1) {
						seekBar.setProgress(playPosition);
						text = TimeFormatter.format(playPosition);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTime(text);

					int duration = audioService.getDuration();
					text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTime(text);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Moving the bar by hand seeks only while this playlist is playing, though the
				// time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// no-op
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// no-op
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The local current index changes even when the item or service is missing. Playing requires a
	 * connected service; trackTitleView is dropped to force a title refresh, and an unbound
	 * service is bound with the play intent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (audioAdapter != null) {
			item = (AudioItem) audioAdapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
				startService(intent);

				trackTitleView = null;

				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * statusText is recorded even when no title view exists, so it can be saved and restored.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Records the first fully visible row, with NO_POSITION stored as 0, plus the playback state
	 * and current track, in the activity's own preferences; commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);

					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity
	 * preferences used by savePlaybackState.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// reads the saved mode, falling back to the playlist, then the service
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key yields SEQUENTIAL through the default name; an unknown stored name
			// makes valueOf throw IllegalArgumentException.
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
		// reads the saved mode, falling back to the playlist, then the service
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key yields OFF; an unknown stored name makes valueOf throw
			// IllegalArgumentException.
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

	/**
	 * SEQUENTIAL shows the shuffle icon in activeTint, the off look; SHUFFLE keeps the current
	 * drawable and applies defaultTint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView;
		imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int colorId = defaultTint;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorId = activeTint;
					break;
				}

				case SHUFFLE: {
					break;
				}

				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon in activeTint; ONE_TRACK switches to the repeat-one icon, and both
	 * ONE_TRACK and ALL_TRACKS end with a defaultTint filter.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int colorId = defaultTint;
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorId = activeTint;
					break;
				}

				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				}

				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				}

				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service's list is reshuffled only when its order differs from the local one, so when
	 * both fields hold one shared instance it is not shuffled twice. The mode is then drawn,
	 * stored and toasted.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		Playlist otherPlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			otherPlaylist = audioService.getPlaylist();
		}
		if (otherPlaylist != null) {
			otherPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !otherPlaylist.hasSameOrder(playlist)) {
					otherPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		// show toast
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, then draws, stores and toasts it;
	 * menu choices pass a null toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		// show toast
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Expands the refresh item into its progress view if the menu exists; otherwise remembers the
	 * request for onCreateOptionsMenu.
	 */
	private void expandRefreshAction() {
		boolean showProgress = true;

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			showProgress = false;
		}

		startProgressWhenReady = showProgress;
	}

	/**
	 * Collapses the progress view and drops any spinner still waiting for the menu.
	 */
	private void collapseRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * One Toast is reused, so rapid mode changes replace the text instead of queuing separate
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * When no TelephonyManager is available the device is treated as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	/**
	 * True only when the service's playlist matches the local one; transport actions and broadcast
	 * handling depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Both buttons share one listener, told apart by the which value; cancel goes to the separate
	 * listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Pause shows only while playing this playlist; in every other case play shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Reads the broadcast action and compares it with the two registered ring-tone actions,
	 * without changing any state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist, then updates the title,
	 * buttons, seek bar and blinker per action.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// update player status in UI

			String action = intent.getAction();

			boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
			if (!isPlayingThisPlaylist) {
				return;
			}

			if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
				intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for an unknown state name and
				// NullPointerException if the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
				switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						break;
					}

					case Playing: {
						refreshPlayerUi();

						updatePlayPauseButtons(true);

						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);

						if (titleBlinker != null) {
							titleBlinker.start();
						}

						break;
					}

					// seekBar may have been dropped by onStop, so it is looked up again.
					case Stopped: {
						// reset seekbar position
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						updatePlayPauseButtons(false);

						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Clears the title unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}

					default: {
						break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					// update the row icons
					adapter.notifyDataSetChanged();
				}
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while the service is stopped, a title already showing
				// real text is blanked instead of replaced.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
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
	 * Installs playlists delivered by the manager: LOADED and EXPANDED adopt the manager's
	 * playlist with the stored modes, sync the service and rebind the adapter; NOT_LOADED starts
	 * an expansion; ERROR_EXPANDING collapses the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it tells whether the service
				// held no list or the old one.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio230293_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncQueue(playlist);

					setupAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is saved back, and the UI refreshed with the blinker
					// restarted if the service is paused on it.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio230293_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncQueue(playlist);

					setupAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Unlike the loaded case, no save or UI refresh happens here, since the
					// expansion request already asked the manager to save.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				collapseRefreshAction();
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230293.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING: {
							break;
						}

						case ERROR_EXPANDING: {
							collapseRefreshAction();
							break;
						}

						case ERROR_SAVING: {
							break;
						}

						default: {
							break;
						}
					}
				}
			}
		}
	}
}
