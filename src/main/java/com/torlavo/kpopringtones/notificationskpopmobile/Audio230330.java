/*
 * Runs a screen that lists a playlist's tracks in a RecyclerView, drives a bound AudioService
 * through play, pause, previous and next buttons and a seek bar, and lets the user make a track
 * the ringtone, notification or alarm sound. onStart binds AudioService and AudioCacheService and
 * registers three broadcast receivers, and onStop undoes all of it, so service updates reach the
 * UI only between those two calls. The Playlist is either built straight from resource arrays in
 * onCreate or loaded and expanded by Audio230330_PlaylistManager, whose broadcasts swap in the new
 * Playlist and hand it to the service. Shuffle and repeat modes persist in a named preferences
 * file and are mirrored onto both the activity's and the service's playlist. Track-info dialogs
 * are filled by background tasks that onPrepareDialog starts.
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
 * The activity is its own button click listener, list item click listener and context menu
 * listener, so refreshList passes this one instance to PlaylistAdapter three times.
 */
public class Audio230330
	extends AndromoActivity
	implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it about this activity with the "material"
	 * key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Context menu group ids double as runtime permission request codes: requestRingtonePermission
	 * passes CONTEXT_MENU_RINGTONE, _NOTIFICATION_SOUND or _ALARM_SOUND to requestPermissions, and
	 * onRequestPermissionsResult switches on the same values. INFO_DIALOG and GET_INFO_DIALOG are
	 * managed dialog ids used only with showDialog, removeDialog and the dialog callbacks, a
	 * separate id space from the menu groups.
	 */
	private static final int CONTEXT_MENU_INFO = 6, CONTEXT_MENU_RINGTONE = 1,
			CONTEXT_MENU_NOTIFICATION_SOUND = 2, CONTEXT_MENU_ALARM_SOUND = 3, CONTEXT_MENU_SHARE = 4,
			CONTEXT_MENU_SELECT_TRACK = 14, CONTEXT_MENU_PLAY_TRACK = 15,
			CONTEXT_MENU_PAUSE_TRACK = 16, CONTEXT_MENU_STOP_TRACK = 17,
			CONTEXT_MENU_RESET_TRACK = 18, CONTEXT_MENU_DOWNLOAD_AUTOPLAY_TRACK = 11, 
			CONTEXT_MENU_DOWNLOAD_TRACK = 12, CONTEXT_MENU_CANCEL_DOWNLOAD_TRACK = 13, 
			CONTEXT_MENU_DELETE_FILE = 19, INFO_DIALOG = 2, GET_INFO_DIALOG = 3;
	/**
	 * Action set on the intent onStart uses to bind AudioService.
	 */
	private static final String STREAM_ACTION_START = "com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START";
	/**
	 * The playlist file name goes to the playlist manager with every load, save and expand
	 * request; the cache file name goes to AudioCacheService.requestSave once the cache service
	 * connects.
	 */
	private static final String PLAYLIST_FILENAME = "Audio230330_playlist.json", CACHE_FILENAME = "Audio230330_cache.dat";

	/**
	 * Set by onToolbarSwatchReady and applied as the background of the music control bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * onSaveInstanceState and compared with the no_track string by AudioServiceReceiver.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;

	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Content of the track info dialog, written by fillTrackInfo or the info task listener and
	 * saved and restored with the instance state, so onPrepareDialog can refill the dialog after
	 * the activity is recreated.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched: set before showDialog(GET_INFO_DIALOG), read in
	 * onPrepareDialog, cleared when the fetch finishes or is cancelled, and parcelled into the
	 * saved state so a pending fetch survives recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info task; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml reports a string equal to this one as not new; it is saved and restored under its
	 * own key with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * playlistExpandable decides whether the playlist goes through the manager, is saved in onStop
	 * and is reloaded in onRestart. needsInitialSync is true only on a fresh create and is used
	 * once by whichever of onServiceConnected or refreshList first sees both a playlist and a
	 * service. retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in
	 * onPause.
	 */
	private boolean playlistExpandable, needsInitialSync, retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose expanded action view serves as the progress indicator; null before
	 * onCreateOptionsMenu runs or when the refresh item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * startProgressWhenReady records a startRefresh that came before the menu existed so
	 * onCreateOptionsMenu can replay it; needRefreshAction keeps the refresh item in the menu.
	 */
	private boolean startProgressWhenReady, needRefreshAction;
	/**
	 * True from the moment the info dialog is shown until its OK button or cancel clears it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;

	private LoadTask loadTask;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;

	/**
	 * -1 means unset; onCreate replaces it with AppColors.getDefaultColor, and both share paths
	 * use it for the fallback label.
	 */
	int themeColor = -1;
	/**
	 * Menu group and track index of a sound request waiting on a permission or settings screen; -1
	 * in both means nothing is pending. They carry the request across the rationale dialog, the
	 * system permission prompt and the write-settings screen.
	 */
	private int pendingType = -1, pendingPosition = -1;
	/**
	 * Reloaded from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the current one instead
	 * of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Starting tints only; applyTheme recomputes both from the toolbar theme, and the shuffle and
	 * repeat icon updates use them.
	 */
	private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBinding stays true from a bindService call until onStop, which keeps onStart from
	 * binding a second time while onServiceConnected has not yet set serviceBound.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	/**
	 * Gate both which context menu entries appear and whether a selected entry acts.
	 */
	private boolean allowRingtone = true, allowNotification = true, allowAlarm = true, 
			allowShare = false;
	/**
	 * When true onCreateOptionsMenu pins the share item to the toolbar; otherwise the item is
	 * removed.
	 */
	private boolean showShareAction = false;

	/**
	 * Visibility given to the current-time label on the next blink tick, flipped after each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread; task callbacks post their dialog changes
	 * through it so they run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; -1 until then or when no display is returned.
	 */
	private int rotation = -1;

	/**
	 * Connection for AudioService; its callbacks reconcile the service's playlist with the
	 * activity's once the bind completes.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Unwraps the service from the binder's reference; the rest of this callback
			// dereferences it without a null check.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Bring the seek bar, time labels and play/pause buttons in line with the service as
			// soon as it is reachable.
			bindSeekBar();

			// A service that is already paused shows the blinking time label straight away, as the
			// Paused broadcast would.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}

			// Three cases: a service with no playlist is given ours; a service with the same items
			// makes us adopt its instance, so index and state are shared and the adapter shows it;
			// a service playing a different playlist is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0)
				{
					//service playlist not set
					audioService.setPlaylist(playlist);
					// startIndex 0 and autoplay off so that handing over the playlist does not
					// start playback.
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(svcPlaylist))
				{
					//same playlist items as service: use the service's instance
					playlist = svcPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(svcPlaylist);
				}

				// Only after a fresh create: if the service is stopped, or paused on another
				// playlist, select track 0 through setCurrentTrack, which sends a play action with
				// autoplay off.
				if (needsInitialSync)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
						setCurrentTrack(0);
					needsInitialSync = false;
				}
			}

			// Icons are refreshed here because the mode getters can fall back to values from the
			// service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService, which CacheSyncTask, isOnlineFileCached and the download,
	 * cancel, reset and delete menu actions use while it is bound.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Once connected the cache service is asked to save its state under CACHE_FILENAME.
			audioCacheService.requestSave(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// A lost cache connection also drops the load task reference.
			loadTask = null;
		}
	};

	/**
	 * Shows exactly one of the play and pause buttons: pause only when the service is playing and
	 * its playlist matches ours. Example: the service plays another screen's playlist, so
	 * isPlaying is true but isPlayingPlaylist false, and play stays visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

		// Views are looked up lazily and cached, so this works whether or not onCreate has already
		// found them.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlayingPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlayingPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the path it maps the
	 * name to exists on disk; static because CacheSyncTask calls it with the activity it holds.
	 */
	private static boolean isOnlineFileCached(Audio230330 activity, String filename)
	{
		boolean cached;
		if (activity.audioCacheService != null && filename != null && filename.length() > 0)
		{
			String path = activity.audioCacheService.getFilePath(filename);
			cached = (new File(path)).exists(); 
		}
		else
			cached = false;
		return cached;
	}

	/**
	 * False for null or for the string last stored in lastBadHtml; GET_INFO_DIALOG uses it to
	 * decide whether to fetch stream metadata.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Builds "title (artist, album, year)" leaving out empty parts, appends the uri when the item
	 * has a URL, falls back to the bare uri when the title is empty, and wraps the result in the
	 * listening_to string. Example: title "A", empty artist, album "B", year "2001" gives "A (B,
	 * 2001)" inside listening_to.
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			String display = item.title;
			if (display != null && display.length() > 0)
			{
				String artist = item.artist, album = item.album, year = item.year;
				boolean hasA = (artist != null && artist.length() > 0);
				boolean hasL = (album != null && album.length() > 0);
				boolean hasY = (year != null  && year.length()  > 0);
				// Brackets are added only when at least one of artist, album or year is non-empty,
				// with ", " between whichever are present.
				if (hasA || hasL || hasY)
				{
					display += " (";
					if (hasA)
					{
						display += artist;
						if (hasL)
							display += ", " + album;
						if (hasY)
							display += ", " + year;
					}
					else if (hasL)
					{
						display += album;
						if (hasY)
							display += ", " + year;
					}
					else if (hasY)
						display += year;

					display += ")";
				}

				// Tracks with a URL get the uri after a space so a shared text carries the link.
				if (item.hasUrl())
					description = (display.length() > 0 ? display + " " : display) + item.uri;
				else
					description = display;
			}
			else if (item.uri != null && item.uri.length() > 0)
				description = item.uri;
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Background pass that reconciles the cache service's per-track flags and states with the
	 * current playback, then refreshes the list if anything changed. activity must be assigned
	 * before execute, and doInBackground reads activity fields from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio230330 activity;

		@Override
		protected final Object doInBackground(Object[] parms)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Cache enabled lets a flag stay on files that exist on disk; auto-download lets
				// queued entries start downloading.
				boolean removeStale = CachePreferences.isCacheEnabled();
				boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// current is the service's item only when it plays this playlist; otherwise it
					// is the placeholder from AudioItem.empty().
					boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					AudioItem current = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int songCount = activity.playlist.size();
					for (int i = 0; i < songCount; i++)
					{
						// Checked on every track so cancel(true) from onStop ends the loop early.
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						boolean currentPlaylistItem = item.matches(current);

						if (activity.audioCacheService.contains(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A flag is kept only when caching is enabled and the file exists on
							// disk; in every other case it is cleared and the list marked changed.
							if (cacheItem.flagged && !(removeStale && isOnlineFileCached(activity, uri)))
							{
								//unflag
								activity.audioCacheService.setFlag(uri, false);
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued entries start downloading, without autoplay, only for
							// cacheable tracks that are not live streams.
							if (downloadQueued && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.type.isLive())
									activity.audioCacheService.download(item.uri, false, false);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
								(!playingPlaylist || !currentPlaylistItem))
							{
								//set all items but current to Stopped
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track's entry mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; a stopped service leaves it
						// unchanged here.
						if (playingPlaylist && currentPlaylistItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else //not playing a track
				{
					int songCount = activity.playlist.size();
					for (int i = 0; i < songCount; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.flagged && !(removeStale && isOnlineFileCached(activity, uri)))
								{
									//unflag
									activity.audioCacheService.setFlag(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			// Boxed because the raw AsyncTask returns Object; onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj)
		{
			Boolean changed = (Boolean)obj;
			// The list is redrawn only when the task was not cancelled, something changed and the
			// RecyclerView exists.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * From API 23 writing system settings needs the user's grant checked with
	 * Settings.System.canWrite; older versions need no such grant.
	 */
	private boolean canWriteSettings()
	{
		boolean yes;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			yes = Settings.System.canWrite(this);
		else
			yes = true;
		return yes;
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles AudioService broadcasts between onStart and onStop, and drops every broadcast while
	 * the service plays a playlist other than ours, so another screen's playback does not move
	 * this seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action))
			{
				// A missing or unknown state name makes PlaybackState.valueOf throw.
				String state = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
				intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					// Preparing shows the service's now-playing title, the pause button and a
					// steady time label reset to 0:00.
					case Preparing:
						if (audioService != null)
						{
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// Paused shows play and starts the blinking time label.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
							blinkTimer.start();
						break;
					// Playing rebinds the seek bar, which reads the new duration and starts
					// position polling.
					case Playing:
						bindSeekBar();

						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Stopped resets the seek bar and time; the title is blanked unless it is
					// already the no_track text.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText == null || statusText.equals(getString(R.string.no_track)))
							break;

						//when stopped, remove the title text
						setTrackTitle("");
						break;
				}

				// Every state change redraws the list so rows show the new state; this relies on
				// recyclerView set in onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Position defaults to 0 when the extra is missing.
					int pos = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);

					setCurrentTime(TimeFormatter.format(pos));
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track. While the service is stopped any other text is
				// replaced by "" unless no_track is already showing; example: stopped, title shows
				// "Song" and "Next" arrives, so the title becomes "".
				String title = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					//while stopped, blank the title text unless "No track" is showing
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						title = "";
				}

				setTrackTitle(title);
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action))
			{
				// A player error message replaces the title; a broadcast without one changes
				// nothing.
				String playerErrorMessage = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
				if (playerErrorMessage != null)
					setTrackTitle(playerErrorMessage);
			}
		}
	}

	/**
	 * Handles playlist manager results: loaded or expanded playlists replace ours, a failed load
	 * triggers an expansion, and an expansion error stops the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: the service follows the new playlist only
				// if it had none or was playing the old one.
				boolean isService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Modes are read before the swap so the user's shuffle and repeat choices carry
				// over to the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio230330_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncPlaylist hands the playlist to the service while keeping its current
					// track, refreshList rebinds the adapter, and savePlaylist writes it back
					// through the manager.
					syncPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					if (isService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					bindSeekBar();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be used, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				//check service playlist, even if null
				boolean isService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio230330_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefresh();
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING has a visible effect, ending the refresh indicator; an
				// unknown status name makes valueOf throw.
				String statusName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefresh();
							break;
					}
				}
			}
		}
	}

	/**
	 * Each tick shows or hides the current-time label in turn; it is started on pause, stopped on
	 * preparing, playing, stopped and in onDestroy.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				int vis = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
				currentTimeView.setVisibility(vis);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position into the seek bar and time label, and reposts itself every 1000
	 * ms only while the service is playing; it ends when playback stops or when the service or
	 * seek bar reference is gone, as after onStop.
	 */
	private Runnable seekRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null || seekBar == null)
				return;

			int position = audioService.getPosition();
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(this, 1000);
		}
	};

	/**
	 * Asks the playlist manager service to load PLAYLIST_FILENAME with the given maximum age in
	 * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliSecs)
	{
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.action.LOAD",
				null, this, Audio230330_PlaylistManager.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.action.SAVE",
				null, this, Audio230330_PlaylistManager.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager reads the playlist from its static holder, so it is stored there before the
		// SAVE request starts.
		Audio230330_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands newPlaylist to the service, carrying over the service's current track and playback
	 * state when its playlist differs from ours but has the same items as newPlaylist. A service
	 * playing a playlist with different items is left untouched.
	 */
	private void syncPlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;

		Playlist svcPlaylist = audioService.getPlaylist();
		if (svcPlaylist != null)
		{
			Playlist.prepare();
			// Index carry-over happens only when the service's playlist is not equal to the
			// activity's field, which is compared here rather than newPlaylist.
			if (!svcPlaylist.isEqualTo(playlist))
			{
				if (!svcPlaylist.matches(newPlaylist))
					return;

				//keep the track the service is on
				int index = svcPlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem current = audioService.getCurrentItem();
					if (current != null)
					{
						index = newPlaylist.indexOf(current);
						if (index == -1)
							index = newPlaylist.indexOfUri(current.uri);
					}
					else
						index = -1;
				}

				// An index the new playlist cannot hold, such as -1 from a failed search, leaves
				// its current index as it was.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		// Reached when the service had no playlist or after the reconciliation above.
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Re-finds the seek bar on each call because onStop drops the cached one. It disables the bar
	 * unless the service plays our playlist; when a track is prepared it sets max to the duration,
	 * fills both time labels and starts polling if playing; then it installs the drag listener and
	 * updates the buttons.
	 */
	private void bindSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar == null)
			return;

		if (audioService == null || !isPlayingPlaylist())
		{
			seekBar.setEnabled(false);
			return;
		}

		seekBar.setEnabled(true);

		if (audioService.isPrepared())
		{
			seekBar.setMax(audioService.getDuration());

			// A null title view means the cached view was dropped by onStop or setCurrentTrack, so
			// the title is taken from the service again.
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());

			String text = null;
			int position = audioService.getPosition();
			if (position != -1)
			{
				seekBar.setProgress(position);
				text = TimeFormatter.format(position);
			}
			else
			{
				seekBar.setProgress(0);
				text = "0:00";
			}
			setCurrentTime(text);

			int duration = audioService.getDuration();
			// A duration of -1 shows 0:00 as the total time.
			setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

			if (audioService.isPlaying())
				seekBar.postDelayed(seekRunnable, 1000);
		}
		else
			seekBar.setProgress(0);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
			{
				// Only user drags seek the player; programmatic setProgress calls from polling
				// pass fromUser false, so they do not feed back into seekTo.
				if (fromUser && audioService != null)
				{
					if (isPlayingPlaylist())
						audioService.seekTo(position);

					setCurrentTime(TimeFormatter.format(position));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * statusText is stored before the view lookup so the title survives into the saved state even
	 * when no title view exists.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTime(String buffer) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(buffer);
	}

	private void setTotalTime(String buffer) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(buffer);
	}

	/**
	 * The metadata is compared by reference with TrackInfo2.empty(). Artist, album and year
	 * are cleared so onPrepareDialog hides their rows.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 metadata)
	{
		String shoutcast;
		// An empty song title in the metadata leaves the plain item title; otherwise the song
		// title follows after a blank line.
		if (metadata != null && metadata != TrackInfo2.empty())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + newline + newline + metadata.getSongTitle()
					: item.title;
			// The stream block lists online or offline from status, then current and unique
			// listeners, peak, maximum and bitrate, one per line.
			shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newline
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
					+ newline
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
					+ newline
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
					+ newline
					+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from task callbacks, so the dialog switch is posted to the handler. The task and item
	 * are cleared first so cancelling afterwards has nothing to stop. Removing GET_INFO_DIALOG
	 * makes the next showDialog for it run onCreateDialog and onPrepareDialog again, which starts
	 * a new fetch.
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackInfo2 metadata)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(GET_INFO_DIALOG);

					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Expands the refresh action view as the progress indicator; before the menu exists the
	 * request is remembered so onCreateOptionsMenu can replay it.
	 */
	private void startRefresh() {
		boolean needStartWhenReady = false;

		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		else
			needStartWhenReady = true;

		startProgressWhenReady = needStartWhenReady;
	}

	/**
	 * Also clears the remembered request, so a menu built later does not show progress.
	 */
	private void stopRefresh() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		startProgressWhenReady = false;
	}

	/**
	 * Installs a Playlist built from id, source and modes as the manager's current one, then sends
	 * EXPAND with the resource array ids and SAVE_AFTER_EXPANDING; the result arrives as
	 * PLAYLIST_EXPANDED or ERROR, and the refresh indicator runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio230330_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio230330/playlist_712534_617121_230330";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio230330_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230330_track_files);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230330_track_titles);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230330_track_descriptions);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230330_track_types);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefresh();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, scrolls to the row
	 * position savePlaylistState stored, and runs the one-time first-track selection if the
	 * service is already bound.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio230330));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// "listIndex" defaults to 0 and is written by savePlaylistState into the activity's
			// own preferences.
			int movePos = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(movePos);
		}

		if (needsInitialSync && playlist != null && audioService != null)
		{
			boolean isService = playlist.matches(audioService.getPlaylist());
			// Same rule as in onServiceConnected: select track 0 when the service is stopped or is
			// paused on another playlist.
			if (audioService.isStopped() || (audioService.isPaused() && !isService))
			{
				//setup gui for first track
				setCurrentTrack(0);
			}
			needsInitialSync = false;
		}
	}

	/**
	 * Compares items through matches, not instances, so a loaded copy of the service's playlist
	 * still counts.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Named file that holds the shuffle and repeat modes, separate from the activity-private
	 * getPreferences store used for list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * When preferences exist the stored name, or OFF by default, decides the mode, and the
	 * playlist and service fallbacks apply only when preferences are unavailable. A stored name
	 * that is not a RepeatMode makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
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
	 * Same scheme as getRepeatMode with the "PLAYLIST_MODE" key and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
		{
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
	 * OFF gets the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
	 * active tint, and ALL_TRACKS the plain icon in the active tint, applied after the switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode value)
	{
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			int color;
			switch (value)
			{
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL resets the shuffle icon in the inactive tint; SHUFFLE keeps the current drawable
	 * and only switches to the active tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode value)
	{
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			int color;
			switch (value)
			{
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
	 * persists the mode and shows the optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode value, String description)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service playlist is shuffled only when its order differs from ours, so one
				// already in the same order is not reshuffled a second time.
				if (playlist == null || !svcPlaylist.hasSameOrder(playlist))
					svcPlaylist.shuffle();
			}
		}

		updateShuffleIcon(value);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				// commit writes synchronously, so getShuffleMode reads the new value immediately
				// afterwards.
				prefsEditor.putString("PLAYLIST_MODE", value.name());
				prefsEditor.commit();
			}
		}

		if (description != null && description.length() > 0)
			showToast(description);
	}

	/**
	 * Pushes the mode to the service and the playlist, retints the icon, persists it under
	 * "REPEAT_MODE" and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String description)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (description != null && description.length() > 0)
			showToast(description);
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, along with the
	 * playlist's playback state and current index; nothing is saved before the layout manager
	 * exists.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", index);
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Assumes telephony when no TelephonyManager is returned and reports none only for
	 * PHONE_TYPE_NONE; it hides and blocks the ringtone option on such devices.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasTelephony;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * gives an item, that it is not a live stream, and that a ringtone target has telephony. It
	 * then hands the item, the playlist folder and the RingtoneManager type to SetRingtoneService,
	 * which reports back by broadcast.
	 */
	private void setRingtone(int position, final int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(position))
				item = playlist.getItem(position);
			if (item != null)
			{
				if (item.type.isLive())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	// type is the request code: the context menu group of the chosen sound type
	private void requestRingtonePermission(final int type, final int position)
	{
		// Stored first because the permission result arrives later in onRequestPermissionsResult,
		// which needs the track index.
		pendingType = type;
		pendingPosition = position;

		// Without storage permission the user either sees a rationale dialog first or gets the
		// system prompt directly, with the menu group as request code.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// The listener runs later, so it reads pendingType instead of the
								// captured argument.
								ActivityCompat.requestPermissions(Audio230330.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Permission is already held: the menu group is mapped to its RingtoneManager type and
			// applied at once; any other group does nothing, and pending is cleared either way.
			switch (type) {
				case CONTEXT_MENU_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ALARM_SOUND:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Both buttons use the same listener, which tells them apart by the button argument;
	 * back-press cancels go to cancelListener.
	 */
	private void showConfirmDialog(String text, final DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
	{
		DialogInterface.OnClickListener negativeListener = positiveListener;
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, negativeListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Asks the user to open the system write-settings screen for this package, launched with
	 * request code 50; onActivityResult resumes the stored request when the grant was given.
	 */
	private void writeSettingsPermissionRequest(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		};

		showConfirmDialog(message, positiveListener, cancelListener);
	}

	/**
	 * Selects track i and, when an item and a service exist, installs the playlist and sends the
	 * play action with TRACK_INDEX i and autoplay off. The title view cache is dropped so
	 * bindSeekBar fetches the new title, and an unbound service is bound with the same intent. The
	 * index is set even when the method returns early, and recyclerView must exist.
	 */
	private void setCurrentTrack(int i)
	{
		if (playlist != null)
			playlist.setCurrentIndex(i);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The adapter's position is taken as the playlist index.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(i) : null;
		if (item == null || audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", i);
		startService(intent);
		trackTitleView = null;
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
			bindSeekBar();
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getTypeName(int type)
	{
		int resId;
		switch (type)
		{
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
		return getString(resId);
	}

	/**
	 * Empty or null text is ignored.
	 */
	private void showToast(String text)
	{
		if (text == null || text.length() == 0)
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * -1 means no color was given: the control bar background is kept, and applyTheme resolves the
	 * text color from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int textColor) {
		if (titleColor != -1) {
			toolbarColor = titleColor;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null)
				controlLayout.setBackgroundColor(toolbarColor);
		}

		applyTheme(textColor);
	}

	/**
	 * Works out the active tint from the argument or the toolbar theme, keeping the previous value
	 * when neither gives one. The inactive tint is derived from it when the theme resolves and
	 * equals it otherwise; play, pause, previous, next and the time and title texts get the active
	 * tint, the shuffle and repeat icons the inactive one.
	 */
	private void applyTheme(int textColor) {
		if (textColor == -1) {
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
				activeColor = textColor;
			}
		}
		else
			activeColor = textColor;

		inactiveColor = activeColor;
		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), activeColor);
		}

		ImageView btn = (ImageView)findViewById(R.id.play);
		if (btn != null)
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		btn = (ImageView)findViewById(R.id.pause);
		if (btn != null)
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(activeColor);
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(activeColor);

		btn = (ImageView)findViewById(R.id.prev);
		if (btn != null)
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		btn = (ImageView)findViewById(R.id.next);
		if (btn != null)
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		btn = (ImageView)findViewById(R.id.indicator_shuffle);
		if (btn != null)
			btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		btn = (ImageView)findViewById(R.id.indicator_repeat);
		if (btn != null)
			btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(activeColor);
	}

	/**
	 * Negative positions are ignored; any other tap selects the track through setCurrentTrack.
	 */
	@Override
	public void onItemClick(int index)
	{
		if (index < 0)
			return;

		setCurrentTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry uses the track index as its item id and the action as its group id, which
	 * onContextItemSelected reads back. The info entry needs a non-null item, and the ringtone
	 * entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		AudioItem item = playlist.getItem(index);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (allowRingtone && hasTelephony()) {
			menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (allowNotification)
			menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);

		if (allowAlarm)
			menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);

		if (allowShare)
			menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
	}

	/**
	 * An item id of -1 is not a track entry and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int index = menuItem.getItemId();
		if (index == -1)
			return super.onContextItemSelected(menuItem);

		switch (menuItem.getGroupId()) {
			// Stores the item and shows the progress dialog; onPrepareDialog for GET_INFO_DIALOG
			// then starts the fetch.
			case CONTEXT_MENU_INFO: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						item.type.isLive();
						trackInfoItem = item;
						showDialog(GET_INFO_DIALOG);
					}
				}
				return true;
			}
			// Two-stage grant: on API 23 and later write-settings access comes first, through the
			// settings screen, then storage permission, then setRingtone.
			case CONTEXT_MENU_RINGTONE: {
				if (allowRingtone) {
					if (canWriteSettings())
						requestRingtonePermission(CONTEXT_MENU_RINGTONE, index);
					else
						writeSettingsPermissionRequest(CONTEXT_MENU_RINGTONE, index);
				}
				return true;
			}
			case CONTEXT_MENU_NOTIFICATION_SOUND: {
				if (allowNotification) {
					if (canWriteSettings())
						requestRingtonePermission(CONTEXT_MENU_NOTIFICATION_SOUND, index);
					else
						writeSettingsPermissionRequest(CONTEXT_MENU_NOTIFICATION_SOUND, index);
				}
				return true;
			}
			case CONTEXT_MENU_ALARM_SOUND: {
				if (allowAlarm) {
					if (canWriteSettings())
						requestRingtonePermission(CONTEXT_MENU_ALARM_SOUND, index);
					else
						writeSettingsPermissionRequest(CONTEXT_MENU_ALARM_SOUND, index);
				}
				return true;
			}
			// Shares describeTrack's text as plain text and falls back to a listening_to label
			// built from themeColor.
			case CONTEXT_MENU_SHARE: {
				if (allowShare) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String link = describeTrack(item);
							if (link.length() == 0)
								link = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));

							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, link);
							shareIntent = intent;
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				return true;
			}
			// A bound cache service downloads with autoplay directly; otherwise a DOWNLOAD intent
			// with AUTOPLAY true starts the cache service. Non-cacheable and live tracks are
			// skipped.
			case CONTEXT_MENU_DOWNLOAD_AUTOPLAY_TRACK:
			{
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isCacheable() && !item.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item.uri);
							intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			// Same as the autoplay download but with AUTOPLAY false, returning early once the
			// bound service has the request.
			case CONTEXT_MENU_DOWNLOAD_TRACK: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isCacheable() && !item.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, false);
							return true;
						}

						Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item.uri);
						intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				return true;
			}
			// Cancelling needs a bound cache service; otherwise nothing happens.
			case CONTEXT_MENU_CANCEL_DOWNLOAD_TRACK: {
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null)
						audioCacheService.cancelDownload(item.uri);
				}
				return true;
			}
			case CONTEXT_MENU_SELECT_TRACK:
			case CONTEXT_MENU_PLAY_TRACK: {
				setCurrentTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause and stop act only when the service plays this playlist and the index is
			// playable; autoplay is turned off before the action is sent.
			case CONTEXT_MENU_PAUSE_TRACK: {
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				return true;
			}
			case CONTEXT_MENU_STOP_TRACK: {
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				return true;
			}
			// Seeks to 0 when the service plays this playlist and resets the cached item version
			// to 0; for other playlists only the version is reset, and the list redraws whenever a
			// reset ran.
			case CONTEXT_MENU_RESET_TRACK: {
				if (audioService != null && playlist != null) {
					boolean versionUpdated = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemVersion(playlist.getUri(index), 0);
						versionUpdated = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemVersion(playlist.getUri(index), 0);
						versionUpdated = true;
					}

					if (versionUpdated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			}
			// A bound cache service deletes the file directly; otherwise a DELETE intent starts
			// the cache service.
			case CONTEXT_MENU_DELETE_FILE:
			{
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
							return true;
						}

						Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item.uri);
						startService(intent);
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the info dialog state and texts, a pending fetch item, refresh flags and the title, so
	 * onCreate can rebuild the screen after recreation; the scroll offset is read live from the
	 * open dialog.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Inflates the control bar, wires the buttons and the list, restores saved state, then picks
	 * the playlist source: a manager load for expandable playlists, direct building from resources
	 * otherwise, or waiting on a manager that is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio230330_activity_title);

		ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID as the inflated id the inflated view keeps the id from its own layout.
			musicControlStub.setInflatedId(ViewStub.NO_ID);
			View musicControl = musicControlStub.inflate();

			if (musicControl == null)
				musicControlStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout is expected to contain the RecyclerView; the code after this and several
		// other methods use it without checks.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = AppColors.getDefaultColor(this);

		boolean showingTrackInfoLocal = false;
		if (savedInstanceState != null)
		{
			showingTrackInfoLocal = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackInfoLocal;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A restored pending fetch item counts as showing track info, which forces a fresh
			// playlist load below.
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingTrackInfoLocal = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			String statusDescription = savedInstanceState.getString("StatusText");
			statusText = statusDescription;
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh create selects the first track once the service and playlist are both
		// available.
		needsInitialSync = (savedInstanceState == null);

		if (!Audio230330_PlaylistManager.isLoading(this))
		{
			boolean isSavedPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio230330_track_types, R.array.Audio230330_track_files);
			playlistExpandable = isSavedPlaylistExpandable;

			if (playlistExpandable)
			{
				needRefreshAction = true;

				long maxAgeMilliSecs;
				// Maximum age 0 while track info was showing or being fetched; otherwise
				// 86,400,000 ms, which is 24 hours.
				if (showingTrackInfo || showingTrackInfoLocal)
					maxAgeMilliSecs = 0L;
				else
					maxAgeMilliSecs = 86400000L;
				loadPlaylist(maxAgeMilliSecs);
			}
			else
			{
				// Non-expandable playlists are built at once from the four resource arrays and
				// shown without the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio230330/playlist_712534_617121_230330";
				builder = builder.fromResources(this, R.array.Audio230330_track_files, R.array.Audio230330_track_titles, R.array.Audio230330_track_descriptions, R.array.Audio230330_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				Playlist newPlaylist = builder.build();
				playlist = newPlaylist;

				refreshList();
			}
		}
		else
		{
			// The manager is already busy; expandability is computed only on a fresh create
			// because restored state already holds it, and progress is shown if it is expanding.
			if (savedInstanceState == null)
			{
				boolean isSavedPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio230330_track_types, R.array.Audio230330_track_files);
				playlistExpandable = isSavedPlaylistExpandable;
				needRefreshAction = isSavedPlaylistExpandable;
			}

			if (Audio230330_PlaylistManager.isExpanding(this))
				startRefresh();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null)
			rotation = disp.getRotation();

		// Initial tint pass with no swatch color, resolved from the toolbar theme.
		applyTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds AudioService with the START action and player type 0 unless bound or binding, binds
	 * the cache service, and registers each receiver only if it is not already registered.
	 * bindSeekBar runs before any service connects, so the bar starts disabled.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent bindIntent = new Intent(STREAM_ACTION_START, null, this, AudioService.class);
			bindIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}

		bindSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Stores the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Only expandable playlists are refreshed: an EXPANDED status expands again and a SAVED status
	 * reloads with the 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistState = Audio230330_PlaylistManager.readStatus(this);

			if (playlistState == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistState == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the sync task,
	 * unbinds both services, unregisters all receivers and drops the cached title and seek bar so
	 * later calls look them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio230330_PlaylistManager.isSaving(this))
				savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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

		trackTitleView = null;
		seekBar = null;

		// stopRefresh also clears the remembered request, so progress does not reappear on the
		// next menu build.
		stopRefresh();
	}

	/**
	 * Stops the blink timer, cancels any info fetch and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinkTimer.stop();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio230330_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Builds the analytics event name from the activity type.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Keeps or removes the share and refresh items according to the flags, captures refreshItem
	 * for the progress indicator and replays a startRefresh that came before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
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
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				startRefresh();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the radio entries that match the current modes; a repeat mode other than ONE_TRACK or
	 * ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu shuffle = item.getSubMenu();
			if (shuffle != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				boolean isSequential = mode == Playlist.ShuffleMode.SEQUENTIAL;
				MenuItem checkable = shuffle.findItem(isSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkable != null)
					checkable.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu repeat = item.getSubMenu();
			if (repeat != null)
			{
				int checkId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;
				}
				MenuItem checkable = repeat.findItem(checkId);
				if (checkable != null)
					checkable.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * processed false passes the item to the superclass as well: the shuffle items after applying
	 * the mode, the repeat items only when there is no playlist, and any unknown item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		Playlist.ShuffleMode newShuffleMode = null;
		Playlist.RepeatMode newRepeatMode = null;

		boolean processed = true;
		switch (menuItem.getItemId())
		{
			case R.id.refresh:
			{
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			// While the service has a prepared track the link uses its now-playing text and URL,
			// even when it plays another playlist; otherwise it describes our current track, and
			// an empty link falls back to the themeColor label.
			case R.id.share:
			{
				String link = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						link = getString(R.string.listening_to, title);

					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.hasUrl()) {
						if (link.length() > 0)
							link += " ";
						link += item.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					link = describeTrack(playlist.getCurrentItem());

				if (link.length() == 0)
					link = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, link);
				startActivity(intent);
				break;
			}
			case R.id.shuffle_mode_on:
				newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newShuffleMode, null);
				processed = false;
				break;
			case R.id.shuffle_mode_off:
				newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newShuffleMode, null);
				processed = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeatMode, null);
				}
				else
					processed = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, null);
				}
				else
					processed = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, null);
				}
				else
					processed = false;
				break;
			default: processed = false;
		}

		return processed ? true : super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Request codes are menu groups; the track index comes from pendingPosition set before the
	 * request. Example: a grant for CONTEXT_MENU_RINGTONE with pendingPosition 4 calls
	 * setRingtone(4, TYPE_RINGTONE). Pending values are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CONTEXT_MENU_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CONTEXT_MENU_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Return from the write-settings screen: with the grant in place the stored request moves on
	 * to the storage permission step; without it the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					requestRingtonePermission(pendingType, pendingPosition);
				}
			}
			else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Play installs our playlist on the service and starts its current index, or 0 without a
	 * playlist. Previous and next go to the service when it plays our playlist, and otherwise only
	 * move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		switch (v.getId())
		{
			case R.id.play:
			{
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause:
			{
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.prev:
			{
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.next:
			{
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode mode = getShuffleMode();
				boolean isSequential = mode == Playlist.ShuffleMode.SEQUENTIAL;
				// The message names the state being switched to: shuffle is on when leaving
				// SEQUENTIAL.
				String description = getString(isSequential ?
						R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
				setShuffleMode(isSequential ?
						Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, description);
				break;
			}
			case R.id.indicator_repeat: {
				Playlist.RepeatMode mode = getRepeatMode();
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a message
				// for each step.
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
				break;
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Runs on every showDialog: INFO_DIALOG fills the rows and hides empty ones, and
	 * GET_INFO_DIALOG starts the fetch that ends by showing INFO_DIALOG.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case INFO_DIALOG:
			{
				// Skipped when the dialog is not meant to be showing or its view has not been
				// inflated.
				if (!showingTrackInfo || trackInfoView == null)
					break;

				TextView trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleView != null)
					trackInfoTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream and description each follow the same pattern:
				// heading, divider and text are shown when the text is non-empty and set to GONE
				// otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog lays out, restoring the
						// offset saved across recreation; it happens only when a description is
						// shown.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
				break;
			}
			case GET_INFO_DIALOG:
			{
				// With no item, for example after recreation without a pending fetch, the progress
				// dialog is removed on the next loop pass instead of starting a fetch.
				final AudioItem item = trackInfoItem;
				if (item == null)
				{
					if (handler != null) {
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(GET_INFO_DIALOG);
							}
						});
					}
					break;
				}

				// Live streams equal to lastBadHtml get an empty info dialog at once; otherwise
				// StreamMetadataTask fetches metadata for the stream uri and its callback shows
				// the dialog.
				if (item.type.isLive())
				{
					if (!isNewHtml(item.uri)) {
						showTrackInfoDialog(item, TrackInfo2.empty());
						break;
					}

					trackInfoItem = item;
					TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener()
					{
						@Override
						public final void onTrackInfo(TrackInfo2 metadata) {
							showTrackInfoDialog(item, metadata);
						}
					};
					StreamMetadataTask downloader = new StreamMetadataTask(metadataListener);
					trackInfoTask = downloader;
					downloader.execute(new String[]{item.uri});
					break;
				}

				trackInfoItem = item;

				// Shared by the asset and file tasks; non-empty tags replace the item's title,
				// artist, album and year, and the stream block stays empty.
				final TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener()
				{
					@Override
					public final void onTrackInfo(final TrackInfo2 info) {
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(GET_INFO_DIALOG);

									// Null or empty info falls back to the item's own fields.
									boolean hasTags = (info != null && info != TrackInfo2.empty());
									trackInfoTitle = hasTags ? info.title : item.title;
									trackInfoArtist = hasTags ? info.artist : item.artist;
									trackInfoAlbum = hasTags ? info.album : item.album;
									trackInfoYear = hasTags ? info.year : item.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(INFO_DIALOG);
								}
							});
						}
					}
				};
				// Assets are opened at folder/filename, or at the bare filename when the playlist
				// has no folder; if openFd fails the dialog shows the item's own fields.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(taskListener);
					trackInfoTask = task;

					try {
						String filename = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String fullName;
						if (folder == null || "".equals(folder))
							fullName = filename;
						else
							fullName = folder + "/" + filename;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
					} catch (IOException e) {
						e.printStackTrace();

						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(GET_INFO_DIALOG);
									fillTrackInfo(item, TrackInfo2.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(INFO_DIALOG);
								}
							});
						}
					}

					break;
				}

				// Any other item is read through FileInfoTask from its uri.
				FileInfoTask task2 = new FileInfoTask(taskListener);
				trackInfoTask = task2;
				task2.execute(new String[]{item.uri});
				break;
			}
		}
	}

	/**
	 * INFO_DIALOG wraps the inflated info view, and either OK or cancel clears showingTrackInfo.
	 * GET_INFO_DIALOG is an indeterminate progress dialog whose cancel stops the running task and
	 * removes the dialog, so the next request prepares it from scratch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int button) {
						showingTrackInfo = false;
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, positiveListener)
						.setOnCancelListener(cancelListener)
						.create();
				break;
			case GET_INFO_DIALOG: {
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);

				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GET_INFO_DIALOG);
						}
					}
				});
				dialog = pd;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}
}
