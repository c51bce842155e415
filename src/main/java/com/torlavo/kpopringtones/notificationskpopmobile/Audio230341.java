/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService through play,
 * pause, stop, previous, next, seek, shuffle and repeat controls. The playlist is built straight
 * from resource arrays, or, when those need expanding, obtained from Audio230341_PlaylistManager,
 * which loads, expands and saves a JSON file and replies through broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes all of it, so service fields are only usable between the two. A
 * track's context menu can set it as ringtone, notification or alarm sound through
 * SetRingtoneService after a WRITE_SETTINGS step and a storage permission step, share it, manage
 * its cached download, or open a track info dialog filled by background tasks. Shuffle and repeat
 * modes are stored in shared preferences and applied both to the local playlist and to the one the
 * service holds.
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
 * Acts as the click listener for the transport buttons and as both listeners PlaylistAdapter
 * needs; refreshList passes this activity to the adapter for each of those roles.
 */
public class Audio230341 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Compared against a live item's URI in hasNewHtml; when they are equal the track info dialog
	 * skips the metadata request and shows empty info. It is saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable reports that the track arrays must go through the playlist
	 * manager; gates the reload in onRestart and the save in onStop, and survives recreation
	 * through the saved bundle.
	 */
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when a refresh progress display is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu replays it once the item is created.
	 */
	private boolean showProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while dialog 2 (track info) is meant to be visible; cleared by its OK button or by
	 * cancelling, and saved so the dialog text can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Null until the options menu is built, and null again when the refresh item was removed.
	 */
	private MenuItem refreshItem;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and compared with the no_track string.
	 */
	private String statusText;
	private int toolbarColor;

	/**
	 * Reference taken from the ServiceBinder in onServiceConnected; cleared in onDestroy.
	 */
	private AudioService audioService;
	private ServiceConnection playerConnection;
	private Playlist playlist;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection;
	/**
	 * serviceBound is set by the connection callback, while bindRequested is set before
	 * bindService so a second onStart before the connection arrives does not bind again.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private boolean cacheBound;
	private LoadTask loadTask;

	/**
	 * Toggles the current-time label on and off while playback is paused; started on the Paused
	 * state and stopped with the label forced visible on any other state.
	 */
	private BlinkTimer blinker;
	/**
	 * Refreshes the seek bar and current time, then reposts itself on the seek bar every 1000 ms
	 * while the service reports playing, so the chain ends by itself when playback stops and
	 * updateSeekBar restarts it.
	 */
	private Runnable progressUpdater;
	private boolean pendingScroll;
	/**
	 * Set to true only while the activity is being recreated for a configuration change, and reset
	 * in onPause.
	 */
	private boolean retainingConfig;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, written by showTrackInfo, read by onPrepareDialog and
	 * carried through the saved bundle.
	 */
	String trackInfoShoutcast, trackInfoDescription, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoTitle;
	/**
	 * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied
	 * after the dialog's layout pass.
	 */
	int trackInfoScrollY;
	/**
	 * Visibility that the next blink tick applies; it flips on each tick.
	 */
	private boolean timeVisible;
	/**
	 * Created in the constructor, so it posts onto the thread that constructs the activity;
	 * background task callbacks use it to remove and show dialogs there.
	 */
	private final Handler handler;
	/**
	 * Item whose track info is being fetched; set before showDialog(3), read by onPrepareDialog,
	 * cleared when the result arrives or the fetch is cancelled, and saved as a parcelable.
	 */
	AudioItem pendingItem;
	/**
	 * Background task currently fetching track info, cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask infoTask;

	/**
	 * accentColor paints the active controls; tintColor is the inactive shade used for shuffle and
	 * repeat when they are off.
	 */
	private int accentColor;
	private int tintColor;
	/**
	 * These flags decide which entries onCreateContextMenu adds and which actions
	 * onContextItemSelected will run; here share is off and the three sound types are on.
	 */
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean showShareAction;
	private PlayerType playerType;
	/**
	 * One Toast reused by showToast so quick successive messages replace each other instead of
	 * queuing.
	 */
	private Toast toast;
	/**
	 * -1 until onCreate resolves the default from AppColors; used to label the fallback share
	 * text.
	 */
	int themeId = -1;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean sFirstRun = true;

	/**
	 * Each receiver is registered in onStart only when its field is null and unregistered and
	 * nulled in onStop, so registration never happens twice.
	 */
	private AudioServiceReceiver serviceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Builds every callback object up front, so the handler, blinker, progress updater and both
	 * service connections exist before onCreate runs. A pending request type and code of -1 mean
	 * no ringtone request is waiting.
	 */
	public Audio230341()
	{
		handler = new Handler();
		// Each tick applies timeVisible and then flips it: with timeVisible false the first tick
		// hides the label and sets the flag, the next tick shows it again.
		blinker = new BlinkTimer(new Runnable()
		{
			@Override
			public final void run()
			{
				if(timeCurrentView != null)
				{
					timeCurrentView.setVisibility((timeVisible ? View.VISIBLE : View.INVISIBLE));
					timeVisible = !timeVisible;
				}
			}
		});
		serviceBound = false;
		bindRequested = false;
		pendingRequestType = -1;
		pendingRequestCode = -1;
		accentColor = -536870913;
		tintColor = -536870913;

		ringtoneMenuEnabled = true;
		notificationMenuEnabled = true;
		alarmMenuEnabled = true;
		shareMenuEnabled = false;
		showShareAction = false;

		progressUpdater = new Runnable()
		{
			@Override
			public final void run()
			{
				// Runs on the seek bar's message queue, so it quietly ends when onStop has dropped
				// the service or the seek bar reference.
				if(audioService == null || seekBar == null) return;
				int pos = audioService.getPosition();
				// A position of -1 means the service has no position yet; the label then reads
				// 0:00.
				if(pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		};

		playerType = PlayerType.STREAM;
		playerConnection = new ServiceConnection()
		{
			// On binding, takes the service instance, refreshes the seek bar, starts blinking if
			// the service is paused, then reconciles playlists before refreshing the shuffle and
			// repeat indicators.
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder)
			{
				ServiceBinder serviceBinder = (ServiceBinder)binder;
				audioService = (AudioService)serviceBinder.serviceRef.get();
				serviceBound = true;
				updateSeekBar();
				AudioService.PlaybackState state = audioService.getPlaybackState();
				if(state == AudioService.PlaybackState.Paused)
				{
					if(blinker != null)
						blinker.start();
				}
				if(playlist != null && audioService != null)
				{
					Playlist playingPlaylist = audioService.getPlaylist();
					// If the service holds no playlist or an empty one, the local playlist is
					// handed over with auto-play off, so binding alone does not start sound.
					if(playingPlaylist == null || playingPlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					else
					{
						// When the service already plays a playlist that matches the local one,
						// the activity adopts the service's instance so index changes made here
						// reach the player directly and the adapter shows the same object. A
						// non-matching playlist in the service is left alone.
						if(playlist.matches(playingPlaylist))
						{
							playlist = playingPlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if(adapter != null) adapter.setPlaylist(playingPlaylist);
						}
					}
					// First launch only, under the same rule as refreshList. pendingScroll is
					// cleared here so refreshList does not start a track a second time.
					if(pendingScroll)
					{
						boolean samePlaylist = playlist.matches(audioService.getPlaylist());
						if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
							playTrack(0);
						pendingScroll = false;
					}
				}
				updateShuffleIndicator(getPlaylistMode());
				updateRepeatIndicator(getRepeatMode());
			}

			// Only the bound flag is cleared; audioService keeps its last reference.
			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				serviceBound = false;
			}
		};

		cacheConnection = new ServiceConnection()
		{
			// Takes the cache service from the binder and immediately asks it to save its state
			// under "Audio230341_cache.dat".
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder)
			{
				ServiceBinder serviceBinder = (ServiceBinder)binder;
				cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
				cacheBound = true;
				cacheService.requestSave("Audio230341_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				// loadTask is dropped together with the connection.
				cacheBound = false;
				loadTask = null;
			}
		};
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio230341_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Picks the accent colour: with themeAccent -1 it is read from the toolbar theme's text
	 * colour, otherwise the given value is used; with neither, accentColor keeps its current
	 * value. tintColor is then the toolbar theme's inactive shade of the accent, or the accent
	 * itself when no toolbar theme resolves. The accent paints play, pause, previous, next, the
	 * title and both time labels, and the tint paints shuffle and repeat.
	 */
	private void applyThemeColors(int themeAccent)
	{
		if(themeAccent == -1)
		{
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				themeAccent = accentColor;
			}
		}
		else
		{
			accentColor = themeAccent;
		}
		tintColor = accentColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0)
		{
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		ImageView imgPlay = (ImageView)findViewById(R.id.play);
		if(imgPlay != null)
			imgPlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView imgPause = (ImageView)findViewById(R.id.pause);
		if(imgPause != null)
			imgPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null)
			trackTitle.setTextColor(accentColor);
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if(currentTime != null)
			currentTime.setTextColor(accentColor);
		ImageView imgPrev = (ImageView)findViewById(R.id.prev);
		if(imgPrev != null)
			imgPrev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView imgNext = (ImageView)findViewById(R.id.next);
		if(imgNext != null)
			imgNext.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView imgShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imgShuffle != null)
			imgShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView imgRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(imgRepeat != null)
			imgRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if(totalTime != null)
			totalTime.setTextColor(accentColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * A swatch of -1 means no toolbar colour was found; the controls bar keeps its background and
	 * only the accent colours are applied.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatch, final int themeAccent)
	{
		if(swatch != -1)
		{
			toolbarColor = swatch;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(themeAccent);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes such as -1 are ignored, so only real rows start playback.
		if(index < 0) return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Encodes the action in the group id and the track index in the item id; onContextItemSelected
	 * decodes both. Track info (group 6) is added only when the row has an item, and ringtone
	 * (group 1) also needs a device with telephony.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, int itemIndex)
	{
		if(playlist == null || !playlist.isValidIndex(itemIndex))
		{
			return;
		}
		AudioItem item = playlist.getItem(itemIndex);
		if(item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if(ringtoneMenuEnabled && hasTelephony())
			menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
		if(notificationMenuEnabled)
			menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if(alarmMenuEnabled)
			menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if(shareMenuEnabled)
			menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The item id carries the track index chosen in onCreateContextMenu, not a menu resource
		// id.
		int itemIndex = item.getItemId();
		if(itemIndex == -1) return super.onContextItemSelected(item);

		AudioItem audioItem;
		int type;
		switch(item.getGroupId())
		{
		// Stores the item and opens the progress dialog; onPrepareDialog then starts the fetch
		// matching the item's kind.
		case 6: // track info
			if(playlist != null)
			{
				audioItem = playlist.getItem(itemIndex);
				if(audioItem != null)
				{
					audioItem.type.isLive();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;

		case 1: // ringtone
			// Settings permission comes first: when it is already granted, ensureWritePermission
			// handles storage and dispatch; otherwise requestWriteSettings asks the user, and
			// onActivityResult resumes with the stored type and index. The type values 1, 2 and 3
			// double as permission request codes.
			if(ringtoneMenuEnabled)
			{
				type = 1;
				if(canWriteSettings())
					ensureWritePermission(type, itemIndex);
				else
					requestWriteSettings(type, itemIndex);
			}
			return true;
		case 2: // notification sound
			if(notificationMenuEnabled)
			{
				type = 2;
				if(canWriteSettings())
					ensureWritePermission(type, itemIndex);
				else
					requestWriteSettings(type, itemIndex);
			}
			return true;
		case 3: // alarm sound
			if(alarmMenuEnabled)
			{
				type = 3;
				if(canWriteSettings())
					ensureWritePermission(type, itemIndex);
				else
					requestWriteSettings(type, itemIndex);
			}
			return true;
		case 4: // share
			if(shareMenuEnabled)
			{
				Intent shareIntent = null;
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if(selectedItem != null)
					{
						// buildNowPlayingText wraps the title, details and URL in the listening_to
						// string; the app label is used only when that result is empty.
						String nowPlaying = buildNowPlayingText(selectedItem);
						if(nowPlaying.length() == 0)
							nowPlaying = getString(R.string.listening_to, com.torlavo.kpopringtones.notificationskpopmobile.AppColors.getLabel(this, themeId));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if(shareIntent != null)
				{
					startActivity(shareIntent);
					return true;
				}
			}
			return true;
		// Downloads a cacheable, non-live item and plays it afterwards, either through the bound
		// cache service or, when it is not bound, by starting the service with a DOWNLOAD intent.
		// The break leads to the analytics calls after the switch.
		case 11: // download and play
			if(playlist != null)
			{
				audioItem = playlist.getItem(itemIndex);
				if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
				{
					if(cacheService != null)
					{
						cacheService.download(audioItem.uri, false, true);
						break;
					}
					Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
					startService(intent);
					break;
				}
			}
			return true;

		// Same as group 11 but with auto-play off, returning right away instead of breaking.
		case 12: // download
			if(playlist != null)
			{
				audioItem = playlist.getItem(itemIndex);
				if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
				{
					if(cacheService != null)
					{
						cacheService.download(audioItem.uri, false, false);
						return true;
					}
					Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			return true;
		case 13: // cancel download
			// Cancelling only works through a bound cache service, since no intent path exists for
			// it here.
			if(playlist != null && cacheService != null)
			{
				audioItem = playlist.getItem(itemIndex);
				if(audioItem != null)
				{
					cacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			return true;
		// Groups 14 and 15 both play the chosen track and then reach the analytics calls after the
		// switch.
		case 14:
		case 15: // play
			playTrack(itemIndex);
			break;
		// Acts only when the service plays this activity's playlist and the row is playable; the
		// pause intent carries no index, so the service pauses whatever it is currently playing.
		case 16: // pause
			if(audioService != null && playlist != null)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if(samePlaylist && playlist.isPlayable(itemIndex))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			return true;
		case 17: // stop
			if(audioService != null && playlist != null)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if(samePlaylist && playlist.isPlayable(itemIndex))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
			}
			return true;
		// When the service plays this playlist, seeks to the start and resets the item's cache
		// version to 0; otherwise only the version is reset, provided the cache service is bound.
		// The list is redrawn whenever either step ran.
		case 18: // stop and rewind
		{
			boolean samePlayer = false;
			if(audioService != null && playlist != null)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if(samePlaylist && playlist.isPlayable(itemIndex))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if(cacheService != null)
						cacheService.setItemVersion(playlist.getUri(itemIndex), 0);
					samePlayer = true;
				}
				else if(cacheService != null)
				{
					cacheService.setItemVersion(playlist.getUri(itemIndex), 0);
					samePlayer = true;
				}

				if(samePlayer)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;
		}
		// Deletes the cached file through the bound service or, when unbound, by starting the
		// cache service with a DELETE intent.
		case 19: // delete download
			if(playlist != null)
			{
				audioItem = playlist.getItem(itemIndex);
				if(audioItem != null)
				{
					if(cacheService != null)
					{
						cacheService.deleteCachedFile(audioItem.uri);
						return true;
					}
					Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
					startService(intent);
					return true;
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		// Reached only through the break statements in groups 11, 14 and 15.
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Routes the transport buttons and the shuffle and repeat indicators by view id.
	 */
	@Override
	public void onClick(View view)
	{
		if(view == null)
			return;

		switch(view.getId())
		{
			case R.id.play:
				// Hands the local playlist to the service and asks it to play the playlist's
				// current index, or 0 when there is no playlist, with player type 0.
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// If the service is playing this playlist, the service moves to the previous
				// track; otherwise only the local selection moves and the list is redrawn, without
				// starting playback.
				if(isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if(isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if(playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			// Toggles between two states: SEQUENTIAL becomes SHUFFLE and any other mode becomes
			// SEQUENTIAL.
			case R.id.indicator_shuffle:
			{
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				switch(playlistMode)
				{
					case SEQUENTIAL:
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						break;
					default:
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						break;
				}
				break;
			}
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
			// step.
			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode)
				{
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
			}
		}
	}

	/**
	 * Returning from the system write-settings screen: if the permission is now granted, the
	 * waiting action resumes through ensureWritePermission; otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if(requestCode == REQ_PERMISSION_WRITE_SETTINGS)
		{
			if(canWriteSettings())
			{
				if(pendingRequestType != -1 && pendingRequestCode != -1)
					ensureWritePermission(pendingRequestType, pendingRequestCode);
			}
			else
			{
				pendingRequestType = -1;
				pendingRequestCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types sent by ensureWritePermission, and
	 * pendingRequestCode still holds the track index. An empty grant array, as from an interrupted
	 * request, sets nothing. The pending pair is cleared for every request code, including those
	 * passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingRequestCode, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestType = -1;
		pendingRequestCode = -1;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio230341_activity_title);

		// The music_controls id names a ViewStub here; inflating it with NO_ID lets the inflated
		// layout keep the ids it declares itself.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			if(musicControlsStub.inflate() == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton btnPrev = (ImageButton)findViewById(R.id.prev);
		if(btnPrev != null)
			btnPrev.setOnClickListener(this);

		ImageButton btnNext = (ImageButton)findViewById(R.id.next);
		if(btnNext != null)
			btnNext.setOnClickListener(this);

		ImageButton imgShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(imgShuffle != null)
			imgShuffle.setOnClickListener(this);

		ImageButton imgRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if(imgRepeat != null)
			imgRepeat.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes never resize the list itself, so the RecyclerView skips relayout of its own
		// bounds.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(themeId == -1) themeId = AppColors.getDefaultColor(this);

		// Becomes true when the saved state shows the track info dialog or a fetch in progress,
		// which forces the playlist load with a zero maximum age.
		boolean askRefresh = false;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			askRefresh = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
				askRefresh = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Set only on a fresh launch, never after recreation. It is consumed once, either by
		// onServiceConnected or by refreshList, whichever runs with both the playlist and the
		// service available.
		pendingScroll = (savedInstanceState == null);

		// When the manager is already loading or expanding, no new request is sent and the
		// playlist arrives later through PlaylistManagerReceiver.
		boolean playlistSaved = Audio230341_PlaylistManager.isLoadingOrExpanding(this);
		if(!playlistSaved)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio230341_track_types, R.array.Audio230341_track_files);
			if(playlistExpandable)
			{
				needRefresh = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, as the maximum age of the saved
				// playlist file; 0 is passed instead when track info must be restored.
				long expiryOffset = 24 * 60 * 60 * 1000;
				if(showingTrackInfo || askRefresh)
					expiryOffset = 0;
				requestPlaylistLoad(expiryOffset);
			}
			else
			{
				// Non-expandable case: the playlist is built synchronously from the four resource
				// arrays with modes from preferences and shown immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio230341/playlist_712534_617121_230341";
				expander = expander.fromResources(this, R.array.Audio230341_track_files, R.array.Audio230341_track_titles, R.array.Audio230341_track_descriptions, R.array.Audio230341_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// After recreation the expandable flag and refresh flag come from the bundle; on a
			// fresh launch they are recomputed from the resource arrays.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio230341_track_types, R.array.Audio230341_track_files);
				needRefresh = playlistExpandable;
			}
			// Shows the refresh progress while expansion runs, or records it for when the menu
			// exists.
			if(Audio230341_PlaylistManager.isExpanding(this))
				stopRefreshAnimation();
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout lo_adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, lo_adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();

		// -1 makes the accent come from the toolbar theme until onToolbarSwatchReady supplies a
		// colour.
		applyThemeColors(-1);
	}

	/**
	 * Marks that the activity is being recreated for a configuration change before the superclass
	 * returns its retained object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Only for expandable playlists: the manager's stored status decides what to do, so an
	 * EXPANDED status triggers a fresh expansion and a SAVED status a reload of the file with a
	 * one-day maximum age. Any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(!playlistExpandable)
			return;

		AdManager.refresh();
		PlaylistStatus status = Audio230341_PlaylistManager.readStatus(this);
		if(status == PlaylistStatus.EXPANDED)
		{
			expandPlaylist();
		}
		else if(status == PlaylistStatus.SAVED)
		{
			long expiryOffset = 24 * 60 * 60 * 1000;
			requestPlaylistLoad(expiryOffset);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout lo_adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, lo_adLayout);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Stores everything onCreate reads back; the keys must match exactly, including
	 * "LastBad7Html". The dialog scroll is captured only while track info is showing and its view
	 * exists.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", showProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName()
	{
		String activityID = "Audio";
		return activityID.toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(final int type)
	{
		int resId;
		switch(type)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Managed dialogs: each id is built once here and refilled in onPrepareDialog on every show.
	 * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and onSaveInstanceState
	 * can reach its fields. Dialog 3 is an indeterminate progress dialog whose cancel stops the
	 * running task and removes the dialog so the next request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
		case 2: // track info
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface arg0)
						{
							showingTrackInfo = false;
						}
					})
					.create();
		case 3: // getting track info
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					if(infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return pd;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Share is shown as a toolbar action or removed, depending on showShareAction. The refresh
	 * item is kept only when needRefresh is set, and a progress request recorded earlier in
	 * showProgress is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if(needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(showProgress)
				stopRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The shuffle choices leave handled false, so those items are also passed to the superclass
	 * after the mode changes.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				// Saves the list position and playback state before asking the manager to rebuild
				// the playlist.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// While the service has a prepared track, shares its now-playing text, unless it
			// equals no_track, followed by the item's URL. Otherwise it shares the local current
			// item, and falls back to the app label when the text is empty.
			case R.id.share:
			{
				String nowPlaying = "";
				if(audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, title);
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.hasUrl())
					{
						if(nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(currentItem);
				}
				if(nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, com.torlavo.kpopringtones.notificationskpopmobile.AppColors.getLabel(this, themeId));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			}
		}
		if(!handled)
		{
			if(super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		return true;
	}

	/**
	 * Checks the submenu entries that match the modes stored in preferences each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null)
			{
				int checkedId = R.id.repeat_mode_off;
				switch(getRepeatMode())
				{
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
				if(checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the first visible row and playback state each time the activity leaves the
		// foreground, so refreshList can scroll back later.
		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
		// Chooses the fetch by item kind. A live stream uses StreamMetadataTask unless its URI
		// equals lastBadHtml, in which case empty info is shown at once. An asset uses
		// AssetInfoTask and anything else uses FileInfoTask. Each task reports back through
		// showTrackInfo.
		case 3: // getting track info
			final AudioItem trackInfoItem = pendingItem;
			if(trackInfoItem != null)
			{
				if(trackInfoItem.type.isLive())
				{
					if(hasNewHtml(trackInfoItem.uri))
					{
						pendingItem = trackInfoItem;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
						{
							@Override
							public final void onTrackInfo(TrackInfo2 trackInfo)
							{
								showTrackInfo(trackInfoItem, trackInfo);
							}
						};
						StreamMetadataTask metadataTask = new StreamMetadataTask(callback);
						infoTask = metadataTask;
						metadataTask.execute(new String[] { trackInfoItem.uri });
					}
					else
					{
						showTrackInfo(trackInfoItem, TrackInfo2.empty());
					}
					return;
				}
				pendingItem = trackInfoItem;
				TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
				{
					@Override
					public final void onTrackInfo(TrackInfo2 trackInfo)
					{
						showTrackInfo(trackInfoItem, trackInfo);
					}
				};
				if(trackInfoItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					infoTask = assetTask;
					try
					{
						String uri = trackInfoItem.uri;
						// Assets live under the playlist folder when one is set, so folder "audio"
						// and URI "a.mp3" open "audio/a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						if(folder != null && !"".equals(folder))
							uri = folder + "/" + uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
					} catch (IOException e)
					{
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if(handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
								}
							});
						}
					}
				}
				else
				{
					FileInfoTask fileTask = new FileInfoTask(callback);
					infoTask = fileTask;
					fileTask.execute(new String[] { trackInfoItem.uri });
				}
			}
			else if(handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
			}
			break;
		case 2: // track info
			// Fills the info dialog from the trackInfo fields. The title falls back to
			// track_has_no_title, and each optional section's heading, divider and text are shown
			// only when its value is non-empty, otherwise collapsed with GONE.
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView tv;
				View view;

				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(tv != null)
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

				view = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(view != null) view.setVisibility(View.VISIBLE);
					if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if(tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(view != null) view.setVisibility(View.GONE);
					if(artistLine != null) artistLine.setVisibility(View.GONE);
					if(tv != null) tv.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(view != null) view.setVisibility(View.VISIBLE);
					if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if(tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(view != null) view.setVisibility(View.GONE);
					if(albumLine != null) albumLine.setVisibility(View.GONE);
					if(tv != null) tv.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(view != null) view.setVisibility(View.VISIBLE);
					if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if(tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(view != null) view.setVisibility(View.GONE);
					if(yearLine != null) yearLine.setVisibility(View.GONE);
					if(tv != null) tv.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(view != null) view.setVisibility(View.VISIBLE);
					if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if(tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(view != null) view.setVisibility(View.GONE);
					if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if(tv != null) tv.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(view != null) view.setVisibility(View.VISIBLE);
					if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if(tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
							// Posted so the saved scroll is applied after the dialog has laid out
							// its text; this happens only when a description is present.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});

						}
					}
				}
				else
				{
					if(view != null) view.setVisibility(View.GONE);
					if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if(tv != null) tv.setVisibility(View.GONE);
				}
			}
			break;
		}
	}

	/**
	 * Expands the refresh item's action view to show progress when the item exists; otherwise sets
	 * showProgress so onCreateOptionsMenu does it later.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			showProgress = false;
		}
		else
		{
			showProgress = true;
		}
	}

	/**
	 * Collapses the refresh item's action view if there is one and clears any recorded progress
	 * request.
	 */
	private void stopProgressIndicator()
	{
		if(refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		showProgress = false;
	}

	/**
	 * Looked up again in each updateSeekBar call and nulled in onStop, which also ends the
	 * progress updater chain.
	 */
	private SeekBar seekBar;
	/**
	 * Enables the seek bar only when the service plays this playlist. With a prepared track it
	 * sets the range to the duration, shows position and duration with -1 read as 0:00, and
	 * restarts the progress updater while playing. The title is fetched from the service only when
	 * the title view is not yet cached, which playTrack relies on by clearing it. The listener
	 * seeks the service only for user drags and only while this playlist is still the one playing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar == null)
			return;
		if(audioService != null && isPlaylistPlaying())
		{
			seekBar.setEnabled(true);
			if(audioService.isPrepared())
			{
				seekBar.setMax(audioService.getDuration());
				if(trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				String positionString;
				if(position != -1)
				{
					seekBar.setProgress(position);
					positionString = TimeFormatter.format(position);
				}
				else
				{
					seekBar.setProgress(0);
					positionString = "0:00";
				}
				setCurrentTime(positionString);
				int duration = audioService.getDuration();
				String durationString;
				if(duration != -1)
					durationString = TimeFormatter.format(duration);
				else
					durationString = "0:00";
				setTotalTime(durationString);
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if(fromUser && audioService != null)
					{
						if(isPlaylistPlaying())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override public void onStartTrackingTouch(SeekBar seekBar) { }
				@Override public void onStopTrackingTouch(SeekBar seekBar) { }
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			seekBar.setEnabled(false);
		}
	}

	/**
	 * Compares playlists only, so it is also true while this playlist is paused or stopped in the
	 * service.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only while this activity's playlist is the one playing; in every other
		// case play is shown.
		boolean showPause = playing && isPlaylistPlaying();
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Reads the player type chosen in preferences each time the activity becomes visible.
		PlayerType selectedPlayer = PodcastPreferences.getPlayerType(this);
		playerType = selectedPlayer;
		if(!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if(serviceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if(serviceReceiver != null)
				registerReceiver(serviceReceiver, intentFilter);
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}
		if(playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}

		// Refreshes controls at once; if the service is not yet bound this only disables the seek
		// bar, and onServiceConnected refreshes again.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves an expandable playlist unless the manager is still saving or expanding, which
		// avoids starting a save during its own work.
		if(playlistExpandable && !Audio230341_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both bind flags so the next onStart binds again.
		if(serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(serviceReceiver != null)
		{
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached title view and seek bar makes the next updateSeekBar look them up
		// again in the current layout.
		trackTitleView = null;
		seekBar = null;
		stopProgressIndicator();
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current icon and
	 * uses the accent colour; any other mode resets icon and tint and returns early.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode playlistMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton == null)
			return;
		int color;
		switch(playlistMode)
		{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = tintColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies the mode to the local playlist, shuffling it when the mode is SHUFFLE, then to the
	 * service's playlist, which is shuffled only when it is not already in the local order so both
	 * stay aligned. The mode is then shown, stored under PLAYLIST_MODE with a synchronous commit,
	 * and announced when a message is given.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode playlistMode, final String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = playlistMode;
			if(playlistMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(playingPlaylist != null)
		{
			playingPlaylist.shuffleMode = playlistMode;
			if(playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playingPlaylist.hasSameOrder(playlist)))
				playingPlaylist.shuffle();
		}
		updateShuffleIndicator(playlistMode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF shows the repeat icon in the inactive tint and ONE_TRACK the repeat-one icon in the
	 * accent. For ALL_TRACKS the colorPrimary filter set first is replaced by the accent filter
	 * applied after the switch.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatView == null)
			return;
		int color;
		switch(repeatMode)
		{
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = tintColor;
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Pushes the mode to the service and the local playlist, updates the indicator, stores it
	 * under REPEAT_MODE with a synchronous commit, and shows the message when one is given.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
			showToast(message);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode;
		if(prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		else
			repeatMode = null;
		// Only without preferences does it fall back to the playlist's mode, then the service's,
		// then OFF.
		if(repeatMode == null)
		{
			if(playlist != null)
				return playlist.repeatMode;
			if(audioService != null)
				return audioService.getRepeatMode();
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode playlistMode;
		if(prefs != null)
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		else
			playlistMode = null;
		if(playlistMode == null)
		{
			if(playlist != null)
				return playlist.shuffleMode;
			if(audioService != null)
				return audioService.getShuffleMode();
			playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Writes the first completely visible row, with -1 for none stored as 0, plus the playlist's
	 * playback state and current index into this activity's private preferences; refreshList reads
	 * listIndex back.
	 */
	private void savePlaybackState()
	{
		if(layoutManager == null)
			return;
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(firstVisible == -1)
			firstVisible = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putInt("listIndex", firstVisible);
				if(playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void showToast(final String message)
	{
		if(message == null || message.length() == 0)
			return;
		if(toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if(toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers dismissing without a button.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only a phone type of NONE, as on devices
		// without a modem, returns false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With a title, details follow in brackets in album, artist, year order, separated by commas;
	 * title "Song" with album "A" and artist "B" gives "Song (A, B)", and the URL is appended
	 * after a space when the item has one. Without a title only the URI is used. The result is
	 * always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if(hasAlbum)
					{
						title += album;
						if(hasArtist)
							title += ", " + artist;
						if(hasYear)
							title += ", " + year;
					}
					else if(hasArtist)
					{
						title += artist;
						if(hasYear)
							title += ", " + year;
					}
					else if(hasYear)
					{
						title += year;
					}
					title += ")";
				}
				nowPlaying = title;
				if(item.hasUrl())
				{
					if(nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if(uri != null && uri.length() > 0)
					nowPlaying = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				;
			}
			else if("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action))
			{
				;
			}
		}
	}

	private void setTotalTime(String time)
	{
		if(timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if(timeTotalView != null)
			timeTotalView.setText(time);
	}

	private void setCurrentTime(String time)
	{
		if(timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if(timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	/**
	 * Records statusText before touching the view, so the text is saved even when the title view
	 * is absent.
	 */
	private void setTrackTitle(final String title)
	{
		statusText = title;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(title);
	}

	private boolean hasNewHtml(final String uri)
	{
		// True for any non-null URI that differs from lastBadHtml, including when lastBadHtml is
		// null.
		boolean hasNewHtml = uri != null && !uri.equals(lastBadHtml);
		return hasNewHtml;
	}

	/**
	 * Called from a task's listener, so it clears the fetch state right away and does the UI work
	 * on the handler's thread. The dialog title becomes the item title, followed by two line
	 * separators and the stream's song title when one is reported. The server block lists status,
	 * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and
	 * year are always set empty here, and the scroll is reset before dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem result, final TrackInfo2 trackInfo)
	{
		infoTask = null;
		pendingItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					String nl = System.getProperty("line.separator");
					String title = "";
					String albumName = "";
					String artistName = "";
					String year = "";
					String shoutcast = "";
					// TrackInfo2.empty() is compared by reference, so only that exact object
					// counts as no info.
					if(trackInfo != null && trackInfo != TrackInfo2.empty())
					{
						title = trackInfo.getSongTitle();
						if(title.length() > 0)
							title = result.title + nl + nl + title;
						else
							title = result.title;

						shoutcast = (trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl
								+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl
								+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl
								+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl
								+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else
					{
						title = result.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = artistName;
					trackInfoAlbum = albumName;
					trackInfoYear = year;
					trackInfoTitle = title;
					trackInfoDescription = result.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(result.uri);
				}
			});
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Stops blinking and any running info fetch, then drops the service reference so late
	 * callbacks see it as absent.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		blinker.stop();
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isPlaylistPlaying())
				return;
			if("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
				intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
				// The state extra must hold an exact PlaybackState name, since valueOf throws
				// otherwise.
				switch(AudioService.PlaybackState.valueOf(state))
				{
					// Playing refreshes the seek bar, which restarts the progress updater, shows
					// pause, and stops blinking with the time label left visible.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if(blinker != null)
						{
							if(timeCurrentView != null)
							{
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if(blinker != null)
						{
							if(timeCurrentView != null)
							{
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					// Stopped resets progress to 0:00 and shows play; the title is cleared unless
					// it already reads no_track.
					case Stopped:
						if(seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if(seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if(blinker != null)
						{
							if(timeCurrentView != null)
							{
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if(blinker != null)
							blinker.start();
						break;
					default:
						break;
				}
				// Every state change redraws the list so rows can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int position = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the service is stopped, any other text is
				// replaced by an empty title unless the title already reads no_track.
				if(text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				}
				setTrackTitle(text);
			}
			else if("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action))
			{
				;
			}
			else if("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
				if(error != null)
					setTrackTitle(error);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping the playing track selected
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService == null || newPlaylist == null)
			return;
		// playlist has already been replaced by newPlaylist at the call sites. If the service's
		// playlist fails matches against the new one, the method returns and leaves the
		// service untouched, so a different playlist keeps playing.
		Playlist playling = audioService.getPlaylist();
		if(playling != null)
		{
			Playlist.prepare();
			if(!playling.isEqualTo(playlist))
			{
				if(!playling.matches(newPlaylist))
					return;
				// Carries the playing position into the new playlist: the service playlist's index
				// is used when it still points at the service's current item; otherwise the item
				// is searched in the new playlist, first as an item and then by URI. The index is
				// applied only when it is valid there.
				int playingIndex = playling.getCurrentIndex();
				if(playingIndex == -1 || !AudioItem.areSame(playling.getItem(playingIndex), audioService.getCurrentItem()))
				{
					AudioItem playingItem = audioService.getCurrentItem();
					if(playingItem != null)
					{
						playingIndex = newPlaylist.indexOf(playingItem);
						if(playingIndex == -1)
							playingIndex = newPlaylist.indexOfUri(playingItem.uri);
					}
					else
					{
						playingIndex = -1;
					}
				}
				if(newPlaylist.isValidIndex(playingIndex))
					newPlaylist.setCurrentIndex(playingIndex);
			}
			// The new playlist takes over the service's playback state so its rows show the right
			// status.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Applies the playlist manager's results to the screen and the player.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it reflects whether the service
				// holds no playlist or one matching the old local one.
				boolean samePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// A loaded playlist gets the modes from preferences, is synced into the service,
				// shown, saved back through the manager, and the seek bar and paused blinking are
				// refreshed.
				Playlist newPlaylist = Audio230341_PlaylistManager.getPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if(samePlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if(audioService != null && isPlaylistPlaying())
					{
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if(state == AudioService.PlaybackState.Paused)
						{
							if(blinker != null)
								blinker.start();
						}
					}
				}
			}
			else if("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Audio230341_PlaylistManager.getPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if(samePlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopProgressIndicator();
			}
			else if("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				;
			}
			else if("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusError = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
				if(statusError != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusError);
					// Only expansion errors end the refresh progress; load and save errors change
					// nothing on screen.
					switch(status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						break;

						case ERROR_EXPANDING:
							stopProgressIndicator();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use with this activity as its listeners and otherwise swaps in
	 * the current playlist, then scrolls to the row saved by savePlaybackState.
	 */
	private void refreshList()
	{
		if(recyclerView == null) return;
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio230341));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			int savedTop = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(savedTop);
		}

		if(pendingScroll && playlist != null && audioService != null)
		{
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				playTrack(0);
			pendingScroll = false;
		}
	}

	/**
	 * Sets the playlist's current index, then reads the item through the adapter; playback is
	 * requested only when that item exists and the service is known. The title view is cleared so
	 * the next updateSeekBar takes the new track's title from the service. When unbound, the same
	 * play intent is used to bind again.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if(!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Shared preference file holding the shuffle and repeat modes; separate from the activity
	 * preferences used for list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE);
	}

	private boolean canWriteSettings()
	{
		boolean result = true;
		// Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this is
		// always true there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		return result;
	}

	/**
	 * -1 in either field means no ringtone request is waiting; otherwise the type is 1, 2 or 3 and
	 * the code is the track index.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestCode = -1;

	/**
	 * Request code for the write-settings screen, distinct from the permission request codes 1 to
	 * 3.
	 */
	private static final int REQ_PERMISSION_WRITE_SETTINGS = 50;

	/**
	 * Records the request and asks the user first; OK opens the system write-settings screen for
	 * this package with request code 50, while cancel, any other button or dismissing clears the
	 * request.
	 */
	private void requestWriteSettings(int type, int code)
	{
		pendingRequestType = type;
		pendingRequestCode = code;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
						startActivityForResult(intent, REQ_PERMISSION_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestType = -1;
						pendingRequestCode = -1;
						break;
					}
					default:
					{
						pendingRequestType = -1;
						pendingRequestCode = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(final DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingRequestCode = -1;
			}
		});
	}

	/**
	 * Records the request, then checks storage permission. When it is missing, either a rationale
	 * dialog leads to the permission request or the request is made directly, and
	 * onRequestPermissionsResult finishes the job with the type as request code. When granted, the
	 * type is dispatched at once, so type 2 with code 5 sets track 5 as the notification sound.
	 */
	private void ensureWritePermission(final int type, final int code)
	{
		pendingRequestType = type;
		pendingRequestCode = code;
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			boolean displayRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if(displayRationale)
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio230341.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestType = -1;
								pendingRequestCode = -1;
								break;
							}
							default:
							{
								pendingRequestType = -1;
								pendingRequestCode = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingRequestCode = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// 1 = ringtone, 2 = notification sound, 3 = alarm sound
			switch(type)
			{
				case 1:
				{
					setAsRingtone(code, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsRingtone(code, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsRingtone(code, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestType = -1;
			pendingRequestCode = -1;
		}
	}

	/**
	 * Refuses with a toast when external storage is not mounted, there is no playlist, the index
	 * gives no item, the item is a live stream, or a ringtone is requested on a device without
	 * telephony. Otherwise it hands item, folder and type to SetRingtoneService.
	 */
	private void setAsRingtone(int index, int type)
	{
		// Without external storage no sound type can be set.
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if(playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if(item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if(item.type.isLive())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private int displayRotation = -1;

	/**
	 * The playlist is placed in the manager's static slot before the SAVE intent starts, so the
	 * manager finds it when the intent is handled.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.action.SAVE", null, this, Audio230341_PlaylistManager.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230341_playlist.json");
		Audio230341_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands the manager a playlist shell carrying only id, source, modes and class name, plus the
	 * resource ids of the four track arrays, and asks it to save after expanding; the result
	 * arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio230341_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio230341/playlist_712534_617121_230341";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio230341_PlaylistManager.setPlaylist(expander.build());

		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230341_track_files);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230341_track_titles);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230341_track_descriptions);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230341_track_types);

		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230341_playlist.json");

		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		stopRefreshAnimation();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion.
	 */
	private void requestPlaylistLoad(long expiryOffset)
	{
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.action.LOAD", null, this, Audio230341_PlaylistManager.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230341_playlist.json");
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryOffset);
		startService(intent);
	}

	/**
	 * Static so the background task can call it; true only with a bound cache service, a non-empty
	 * URI and an existing file at the cache path.
	 */
	private static boolean isCachedFilePresent(Audio230341 audio, String uri)
	{
		return audio.cacheService != null && uri != null && uri.length() > 0 && new File(audio.cacheService.getFilePath(uri)).exists();
	}

	// Brings the cache entries' states in line with the playlist and the player
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute; the fields it reads are read from the background thread.
		 */
		Audio230341 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Stops early when cancelled. Each cached entry is unflagged when caching is off or
			// its file is missing, and a QUEUED entry starts downloading when auto-download is on
			// and the item is cacheable and not live. PLAYING or STREAMING on any row other than
			// the service's current item becomes STOPPED.
			if(currentPlaylist != null && activity.cacheService != null)
			{
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if(activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem == null)
							continue;
						String uri = audioItem.uri;
						boolean isPlayingItem = audioItem.matches(playingItem);
						if(activity.cacheService.contains(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if(cacheItem.flagged && !(cacheEnabled && isCachedFilePresent(activity, uri)))
							{
								activity.cacheService.setFlag(uri, false);
								changed = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							if(autoDownload && status == CacheItem.CacheState.QUEUED)
							{
								if(audioItem.isCacheable() && !audioItem.type.isLive())
									activity.cacheService.download(audioItem.uri, false, false);
							}
							else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingItem))
							{
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The service's current item is marked STREAMING or PLAYING while playing,
						// PAUSED while paused, and left unchanged in any other state.
						if(samePlaylist && isPlayingItem)
						{
							CacheItem.CacheState newStatus;
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming())
									newStatus = CacheItem.CacheState.STREAMING;
								else
									newStatus = CacheItem.CacheState.PLAYING;
							}
							else
							{
								if(!activity.audioService.isPaused())
									continue;
								newStatus = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setStatus(uri, newStatus);
							changed = true;
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem != null)
						{
							String uri = audioItem.uri;
							if(activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).flagged && !(cacheEnabled && isCachedFilePresent(activity, uri)))
							{
								activity.cacheService.setFlag(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Redraws the list only when some entry changed and the task was not cancelled.
			Boolean changed = (Boolean)result;
			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
