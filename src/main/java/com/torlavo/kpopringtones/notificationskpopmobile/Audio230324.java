/*
 * An Android screen that lists a playlist of audio tracks in a RecyclerView and drives a bound
 * AudioService through intents for play, pause, stop, previous and next. It mirrors the service's
 * state back into the seek bar, title, time labels and play/pause buttons through broadcasts
 * received in AudioServiceReceiver. The playlist is either built at once from resource arrays or
 * loaded and expanded by Audio230324_PlaylistManager, which answers through broadcasts handled in
 * PlaylistManagerReceiver; each new list is then reconciled with the service's list. Long-pressing
 * a row sets a track as ringtone, notification or alarm sound after the write-settings and storage
 * permission steps, shares it, or fetches its track info in a background task shown in dialogs.
 * Services are bound and receivers registered in onStart and released in onStop, while shuffle and
 * repeat modes persist in shared preferences.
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

import com.torlavo.kpopringtones.notificationskpopmobile.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the adapter's listener for
 * row taps and row context menus, so all user input arrives through onClick, onItemClick,
 * onCreateContextMenu and onContextItemSelected.
 */
public class Audio230324 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Permission request codes, also used as the context menu group ids for "set as".
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it and then
	 * resumes the pending "set as" action.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids; onContextItemSelected switches on the group id, while the item id
	 * carries the row position of the long-pressed track.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * Group ids for the cache actions; onContextItemSelected maps each one to a download, cancel,
	 * play, pause, stop, version reset or delete for the row given by the item id.
	 */
	private static final int _EXTRA_MENU_CACHE_DOWNLOAD_ONLY = 11;
	private static final int _EXTRA_MENU_CACHE_DOWNLOAD_ONLY_STREAMING = 12;
	private static final int _EXTRA_MENU_CACHE_CANCEL = 13;
	private static final int _EXTRA_MENU_CACHE_DOWNLOAD_AND_PLAY = 14;
	private static final int EXTRA_MENU_PLAY = 15;
	private static final int _EXTRA_MENU_CACHE_PAUSE = 16;
	private static final int _EXTRA_MENU_CACHE_STOP = 17;
	private static final int _EXTRA_MENU_CACHE_REMOVE = 18;
	private static final int _EXTRA_MENU_CACHE_DELETE = 19;

	/**
	 * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog for
	 * each id. They are a separate namespace from the request codes above, even though one value
	 * matches.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean active = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so
	 * onSaveInstanceState can store it; the stop handling compares it with the no_track string.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True between the cache service's connect callback and its disconnect or the unbind in
	 * onStop; onStart binds again only while this is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop so a refresh pass does not outlive the visible screen.
	 */
	private CacheRefreshTask cacheRefreshTask;
	private View trackInfoView;
	/**
	 * Track info dialog state. The texts are filled by setTrackInfo or the file/asset listener,
	 * read by onPrepareDialog, and saved and restored through the instance bundle so an open
	 * dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It must be set before
	 * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to start the task;
	 * it is saved as a parcelable so onCreate can tell a request was in flight.
	 */
	AudioItem trackInfoItem;
	/**
	 * Task fetching track info; cancelled from the wait dialog's cancel listener and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile so a write from a background task is visible to the main thread; read by isNewHtml
	 * and saved under the "LastBad7Html" bundle key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays say the list must be expanded by the playlist manager; it then
	 * decides whether onCreate loads, onStop saves and onRestart reloads or re-expands the list.
	 */
	private boolean playlistExpandable;
	/**
	 * True only when the activity starts without a saved bundle; the first of onServiceConnected
	 * and refreshList that has both a playlist and a service may start track 0 and then clears it.
	 */
	private boolean pendingScroll;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
	 * checks it and starts the progress once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; when false onCreateOptionsMenu removes it and
	 * refreshItem stays null.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be shown; the dialog's OK and cancel reset it, and
	 * onPrepareDialog refills the dialog only while it is true.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private LoadTask cacheClient;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means no color chosen yet; onCreate then takes the AppColors default, which also supplies
	 * the label used in the fallback share text.
	 */
	int appColor = -1;

	/**
	 * The "set as" request and row waiting for a permission result, both -1 when none.
	 * setAsWithPermission and showWriteSettingsDialog set them; every outcome, whether grant,
	 * denial, cancel or completion, resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing another.
	 */
	private Toast toast = null;
	/**
	 * Initial tint values; applyThemeColors overwrites both before the controls are tinted.
	 */
	private int foregroundColor = -536870913;
	private int dimmedColor = -536870913;
	/**
	 * serviceBinding marks a bindService call whose connection has not arrived yet, so onStart and
	 * playTrack don't bind twice; onStop clears both flags.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches: they decide which context menu entries onCreateContextMenu adds and
	 * re-check the choice in onContextItemSelected; shareInMenu controls the share action in the
	 * options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareInMenu = false;
	/**
	 * Toggled by the blink timer on each tick to alternate the current time label between shown
	 * and hidden.
	 */
	private boolean timeVisible = false;
	/**
	 * Created with the looper of the thread that constructs the activity, the main thread, so task
	 * callbacks post dialog and toast work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is expected to be a ServiceBinder whose serviceRef holds the service; any
			// other binder type throws ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refreshes the seek bar at once, since the service may already be playing or paused
			// on this list when the activity binds.
			updateSeekBar();

			// A service that is already paused makes the current time blink right away, as a
			// Paused broadcast would.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			// Reconciles lists: a non-empty service list that matches ours replaces our instance,
			// so both sides share one object and its current index; an empty or absent service
			// list receives ours; a different non-empty service list is left alone.
			if (playlist != null && audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						// Adopt the service's copy of this playlist.
						playlist = servicePlaylist;
						// Resets the start index and clears auto-play on the service, so binding
						// by itself does not change what plays.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// pendingScroll is true only on a fresh launch. Whichever of this callback and
				// refreshList first sees both a playlist and a service may start track 0 and clears
				// the flag. Both paths check the service state the same way first.
				if (pendingScroll)
				{
					// Starts track 0 when the service is stopped, or paused on another list.
					// Example: fresh launch while the service plays this or another list leaves
					// playback untouched; launch with the service stopped plays the first row.
					final boolean isCurrent = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
					{
						playTrack(0);
					}
					pendingScroll = false;
				}
			}

			// Indicators use the stored modes from preferences, not the adopted list's fields.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// Asks the cache service to save its state under a file name specific to this screen.
			cacheService.requestSave("Audio230324_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// Dropping cacheClient ensures no stale client refers to the disconnected cache
			// service.
			cacheClient = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Visibility is set from the flag before flipping it; timeVisible starts false, so
				// the first tick hides the label and the next shows it again.
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Updates the bar and time label from the service position, then reposts itself every 1000 ms
	 * only while the service is playing, so the chain ends on its own after pause or stop.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getPosition();
					// -1 means the service has no position; the bar receives -1 while the label
					// shows 0:00.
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
					{
						seekBar.postDelayed(Audio230324.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share sentence for an item. Example: title "Song", artist "A", no album, year
	 * "2001" gives "Song (A, 2001)"; album "B" and year without artist gives "Song (B, 2001)". An
	 * item with a URL gets its uri appended after a space, and an item without a title uses its
	 * uri alone.
	 */
	private String describeItem(final AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					// Append the available details as "title (artist, album, year)".
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum)
					{
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}

				text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				final String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		// Every result passes through the listening_to format, even when text stays empty for a
		// null item or one with neither title nor uri.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Runs a "set as" action behind the storage permission. It records the pending request, then
	 * either asks for the permission, possibly after a rationale dialog, or, when already granted,
	 * maps the request code to a RingtoneManager type and calls setAsRingtone.
	 */
	private void setAsWithPermission(final int requestCode, final int trackIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								if (which == DialogInterface.BUTTON_POSITIVE)
								{
									// Requests the permission with the pending request code, so
									// onRequestPermissionsResult can tell which sound type to set;
									// returning keeps the pending values for that callback.
									ActivityCompat.requestPermissions(Audio230324.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
											Audio230324.this.pendingRequestCode);
									return;
								}

								// The negative button shares this listener; any answer other than
								// OK drops the pending request.
								Audio230324.this.pendingRequestCode = -1;
								Audio230324.this.pendingTrackIndex = -1;
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								Audio230324.this.pendingRequestCode = -1;
								Audio230324.this.pendingTrackIndex = -1;
							}
						});
				return;
			}

			// The request code doubles as the permission request code, which
			// onRequestPermissionsResult switches on.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		switch (requestCode)
		{
			case REQUEST_SET_RINGTONE:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_SET_NOTIFICATION_SOUND:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_SET_ALARM_SOUND:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			// An unknown code does nothing, but the pending values below are still reset.
			default:
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load this screen's saved JSON playlist with the given
	 * maximum age in milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMillis)
	{
		final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager.action.LOAD",
				null, this, Audio230324_PlaylistManager.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
				"Audio230324_playlist.json");
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog texts for a live stream. TrackInfo2.empty() is compared by identity; real
	 * data adds the song title after a blank line and builds a status block of online state,
	 * current and unique listeners, peak, maximum and bitrate, one line each. Artist, album and
	 * year are always cleared, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		String shoutcast;
		if (info != null && info != TrackInfo2.empty())
		{
			final String newline = System.getProperty("line.separator");
			this.trackInfoTitle = info.getSongTitle().length() > 0 ?
					item.title + newline + newline + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		}
		else
		{
			this.trackInfoTitle = item.title;
			shoutcast = "";
		}

		this.trackInfoShoutcast = shoutcast;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Clears the request state first, so an instance saved from here no longer restores a pending
	 * request, then posts the dialog work to the main thread, because listener callbacks may
	 * arrive on another thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The wait dialog is removed, not just dismissed, so the next request gets a
					// fresh dialog from onCreateDialog.
					Audio230324.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL gets the dimmed tint and SHUFFLE the foreground tint; any other mode also gets
	 * the dimmed tint and returns early.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
	{
		final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = dimmedColor;
					break;

				case SHUFFLE:
					color = foregroundColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the screen's list and the service's list, updates the indicator,
	 * persists the mode and shows the message when one is given.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service list is reshuffled only when there is no local list or hasSameOrder says
			// the two orders differ, so a list shared with the service, already shuffled just
			// above, is not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Stored as the enum name; getShuffleMode reads it back with valueOf, so renaming
				// a constant makes an old stored value throw IllegalArgumentException.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the
	 * plain icon, both in the foreground tint; other values are dimmed and return early.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode)
	{
		final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color;
			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = dimmedColor;
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = foregroundColor;
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = foregroundColor;
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same order as setShuffleMode: the service first, then the local list, the indicator, the
	 * preference under REPEAT_MODE and the optional toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		final SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * outside touches go to the cancel listener.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	private void setPlayPauseVisible(final boolean playing)
	{
		// The pause button is shown only while playing and only when the service holds this
		// screen's list, so a list played from elsewhere still shows play here.
		final boolean showPause = playing && isCurrentPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False without a bound cache service or with a null or empty URL; otherwise checks whether
	 * the cache service's file path for the URL exists on disk.
	 */
	private boolean isCachedFilePresent(final String url)
	{
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	// True unless the URL is the one that last returned bad HTML.
	private boolean isNewHtml(final String url)
	{
		// A null URL also returns false.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Opens the system screen for this package's write-settings permission; onActivityResult with
	 * REQUEST_WRITE_SETTINGS then resumes the stored request through setAsWithPermission if the
	 * permission was granted.
	 */
	private void showWriteSettingsDialog(final int requestCode, final int trackIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
							Audio230324.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							return;
						}

						Audio230324.this.pendingRequestCode = -1;
						Audio230324.this.pendingTrackIndex = -1;
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						Audio230324.this.pendingRequestCode = -1;
						Audio230324.this.pendingTrackIndex = -1;
					}
				});
	}

	// Hands the new playlist to the audio service, keeping the current track if it is the same list.
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// A service list equal to ours needs no index carry-over and skips straight to
				// copying the playback state.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// When the service holds a list that matches() rejects, nothing is handed over.
					// The service keeps its own list and the setPlaylist call below is skipped.
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					// Keeps the service's current index only if it still points at the item the
					// service plays; otherwise finds the playing item in the new list, first with
					// indexOf and then by uri. Example: the service plays uri X at old index 3 and
					// the new list holds X at index 5, so the new list's current index becomes 5.
					int audioIndex = servicePlaylist.getCurrentIndex();
					if (audioIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(audioIndex), audioService.getCurrentItem()))
					{
						final AudioItem playItem = audioService.getCurrentItem();
						if (playItem != null)
						{
							audioIndex = newPlaylist.indexOf(playItem);
							if (audioIndex == -1)
							{
								audioIndex = newPlaylist.indexOfUri(playItem.uri);
							}
						}
						else
						{
							audioIndex = -1;
						}
					}

					// An index not found in the new list (-1) leaves the new list's own current
					// index as it was.
					if (newPlaylist.isValidIndex(audioIndex))
					{
						newPlaylist.setCurrentIndex(audioIndex);
					}
				}
				// Copies the service's playback state, so rows drawn from the new list show the
				// right state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Ignores null or empty text; otherwise lazily creates the shared Toast and swaps its text.
	 */
	private void showToast(final String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Derives the control tints. -1 means "take the text color of the toolbar theme"; if that
	 * theme id is 0, foregroundColor keeps its previous value. The dimmed color is the theme's
	 * inactive variant of the foreground, or the foreground itself when no theme resolves. Called
	 * from onCreate with -1 and from onToolbarSwatchReady.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				this.foregroundColor = color;
			}
		}
		else
		{
			this.foregroundColor = color;
		}

		dimmedColor = this.foregroundColor;
		final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			dimmedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.foregroundColor);
		}

		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(this.foregroundColor);
		}
		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(this.foregroundColor);
		}
		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(this.foregroundColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, a non-live item, and for
	 * ringtones a phone-capable device. Each failure shows a long toast; success starts
	 * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsRingtone(final int trackIndex, final int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Notification and alarm sounds are allowed on devices without telephony; only
					// the ringtone type needs a phone.
					if (!isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM",
							item);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the label up lazily, since onStop does not clear it and the view may not exist before
	 * the controls stub is inflated.
	 */
	private void setTotalTime(final String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the list's current index, hands the list to the service and sends a play intent with
	 * the row index. When the row has no adapter item or no service is bound, only the index moves
	 * and nothing plays.
	 */
	private void playTrack(final int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes updateSeekBar, which sets the title only when
			// this view is null, pick up the service's now-playing text again.
			trackTitleView = null;
			// When not yet bound, the play intent is also used to bind; onServiceConnected then
			// refreshes the seek bar instead of the call below.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateSeekBar();
		}
	}

	private void setCurrentTime(final String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display label; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(final int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void setTrackTitle(final String text)
	{
		// statusText is set before the view lookup, so it is saved even if the title view does not
		// exist yet.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Starts a full rebuild of the playlist. The manager first gets an empty list carrying this
	 * screen's id, stored modes and class name; then the EXPAND intent passes the resource array
	 * ids and asks for a save after expanding. Progress runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio230324_PlaylistManager.class);

		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio230324/playlist_712534_617121_230324";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = getClass().getName();
		Audio230324_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio230324_track_files);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio230324_track_titles);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio230324_track_descriptions);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio230324_track_types);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
				"Audio230324_playlist.json");
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Attaches the list to the RecyclerView, creating the adapter only once and later swapping its
	 * list, then scrolls to the row saved by savePosition. It also handles pendingScroll when the
	 * service is already bound.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio230324));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences gives this activity's private preferences file, separate from
		// getAudioPreferences; listIndex defaults to 0, the top row.
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (pendingScroll && playlist != null && audioService != null)
		{
			final boolean isCurrent = playlist.matches(audioService.getPlaylist());
			// Same rule as in onServiceConnected: start track 0 only if the service is stopped, or
			// paused on a different list.
			if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
			{
				playTrack(0);
			}
			pendingScroll = false;
		}
	}

	/**
	 * Preferences file shared by the audio screens, holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, default OFF. The fallbacks to the list's mode, then the
	 * service's mode, then OFF apply only when no preferences object is returned; a stored name
	 * that is not a constant throws from valueOf.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		final SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode mode;
		if (preferences != null)
		{
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			mode = null;
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE with default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		final SharedPreferences preferences = getAudioPreferences();
		Playlist.ShuffleMode mode;
		if (preferences != null)
		{
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else
		{
			mode = null;
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row; -1 (no row fully visible) is stored as 0. The list's
	 * playback state name and current index are saved alongside when a list exists.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}

			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds a list matching this screen's; it gates the
	 * seek bar, prev/next, pause/stop menu actions and every service broadcast.
	 */
	private boolean isCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on a tablet without
	 * telephony, returns false.
	 */
	private boolean isCellularDevice()
	{
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view to show progress; without a menu yet,
	 * startProgressWhenReady makes onCreateOptionsMenu start it later.
	 */
	private void startRefreshProgress()
	{
		boolean pending;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else
		{
			// The menu is not ready yet; start once it is created.
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the bar up again each time, since onStop clears it. It is enabled only for this
	 * screen's list; when the service is prepared it takes the duration, current position and time
	 * labels, and starts the once-a-second updater while playing. Otherwise the bar is disabled.
	 */
	private void updateSeekBar()
	{
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null)
		{
			if (audioService != null && isCurrentPlaylist())
			{
				this.seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					this.seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int position = audioService.getPosition();
					String text;
					if (position != -1)
					{
						this.seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else
					{
						this.seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTime(text);

					final int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying())
					{
						this.seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
				else
				{
					this.seekBar.setProgress(0);
				}

				// A new listener replaces the old one on every call.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && Audio230324.this.audioService != null)
						{
							// Rechecked at drag time, because the service may have switched lists
							// after this listener was installed; the label still follows the thumb
							// either way.
							if (Audio230324.this.isCurrentPlaylist())
							{
								Audio230324.this.audioService.seekTo(progress);
							}
							Audio230324.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				setPlayPauseVisible(audioService.isPlaying());
				return;
			}

			this.seekBar.setEnabled(false);
		}
	}

	/**
	 * The manager reads the list from its static slot, so setCurrentPlaylist must run before the
	 * SAVE intent is sent.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager.action.SAVE",
				null, this, Audio230324_PlaylistManager.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
				"Audio230324_playlist.json");
		Audio230324_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as the -1 of a row no longer in the adapter, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		Audio230324.getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position and its group id selects the action. Track info
	 * appears only for a non-null item, and the ringtone entry only on devices that pass
	 * isCellularDevice.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		final AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);

			// Track Info
			menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && isCellularDevice())
		{
			// Ringtone
			menu.add(MENU_GROUP_RINGTONE, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			// Set as notification
			menu.add(MENU_GROUP_NOTIFICATION, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			// Set as alarm
			menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			// Share
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio230324_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from a string array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Returning from the write-settings screen: if the permission is now granted and a request
		// is pending, it continues into the storage permission step; otherwise the request is
		// dropped.
		if (REQUEST_WRITE_SETTINGS == requestCode)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setAsWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id. Play, pause and stop do nothing without a bound
	 * service; prev and next move the service only for its own list, otherwise just the local
	 * cursor.
	 */
	@Override
	public void onClick(final View v)
	{
		if (null == v)
			return;

		if (R.id.play == v.getId())
		{
			if (audioService != null)
			{
				// Hands the list to the service before playing its current index (0 without a
				// list), so play always targets this screen's list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent intent = null;

				intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				final int trackIndex = playlist == null ? 0 : playlist.getCurrentIndex();
				intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);

				startService(intent);

				Audio230324.getEventName();
				getActivityTitleForAnalytics();
				return;
			}
		}
		else if (R.id.pause == v.getId())
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
				return;
			}
		}
		else if (R.id.stop == v.getId())
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
				return;
			}
		}
		else if (R.id.prev == v.getId())
		{
			// When the service plays another list, only the local current index steps back and the
			// rows are redrawn to show the new cursor.
			if (isCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
				return;
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					return;
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
		}
		else if (R.id.next == v.getId())
		{
			if (isCurrentPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
				return;
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					return;
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			}
		}
		else if (R.id.indicator_shuffle == v.getId())
		{
			Playlist.ShuffleMode shuffle = getShuffleMode();
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, each with a confirming toast.
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (R.id.indicator_repeat == v.getId())
		{
			int message = 0;
			Playlist.RepeatMode repeat = getRepeatMode();
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
			switch (repeat)
			{
				case OFF:
				{
					repeat = Playlist.RepeatMode.ONE_TRACK;
					message = R.string.repeating_current_song;
				}
				break;

				case ONE_TRACK:
				{
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					message = R.string.repeating_all_songs;
				}
				break;

				case ALL_TRACKS:
				{
					repeat = Playlist.RepeatMode.OFF;
					message = R.string.repeat_is_off;
				}
				break;

				default:
					return;
			}

			setRepeatMode(repeat, this.getString(message));
		}
	}

	/**
	 * The item id is the row position; -1 goes to super. Cases that break out without acting still
	 * reach the final return true, so the event counts as handled; only -1 and unknown groups go
	 * to super.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int position = item.getItemId();

		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case MENU_GROUP_RINGTONE:
			{
				if (ringtoneEnabled)
				{
					// Write-settings permission is checked first; only then does
					// setAsWithPermission handle the storage permission. Without it the dialog
					// stores the request and onActivityResult resumes it.
					if (canWriteSettings())
					{
						setAsWithPermission(REQUEST_SET_RINGTONE, position);
					}
					else
					{
						showWriteSettingsDialog(REQUEST_SET_RINGTONE, position);
					}
					return true;
				}
			}
			break;

			case MENU_GROUP_NOTIFICATION:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						this.setAsWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
					}
					else
					{
						this.showWriteSettingsDialog(REQUEST_SET_NOTIFICATION_SOUND, position);
					}
					return true;
				}
			}
			break;

			case MENU_GROUP_ALARM:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						this.setAsWithPermission(REQUEST_SET_ALARM_SOUND, position);
					}
					else
					{
						this.showWriteSettingsDialog(REQUEST_SET_ALARM_SOUND, position);
					}
					return true;
				}
			}
			break;

			case MENU_GROUP_SHARE:
			{
				if (shareEnabled)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem item0 = playlist.getItem(position);
						if (item0 != null)
						{
							// describeItem always wraps text in listening_to; the empty check
							// falls back to the app label.
							String text = describeItem(item0);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppColors.getLabel(this, appColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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

					if (shareIntent != null)
					{
						this.startActivity(shareIntent);
						return true;
					}
				}
			}
			break;

			case Audio230324._EXTRA_MENU_CACHE_DOWNLOAD_ONLY:
			{
				if (playlist != null)
				{
					final AudioItem item0 = playlist.getItem(position);
					// Only cacheable, non-live items are downloaded. A bound service is called
					// directly; otherwise a DOWNLOAD intent starts the cache service with the uri
					// and AUTOPLAY true.
					if (item0 != null && item0.isCacheable())
					{
						if (!item0.type.isLive())
						{
							if (cacheService != null)
							{
								// Start downloading.
								cacheService.download(item0.uri, false, true);
							}
							else
							{
								final Intent downloadIntent = new Intent(
										"com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item0.uri);
								downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
								this.startService(downloadIntent);
							}

							Audio230324.getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}
				}
			}
			break;

			case Audio230324._EXTRA_MENU_CACHE_DOWNLOAD_ONLY_STREAMING:
			{
				if (playlist != null)
				{
					final AudioItem item0 = playlist.getItem(position);
					if (item0 != null && item0.isCacheable())
					{
						if (!item0.type.isLive())
						{
							if (cacheService != null)
							{
								// Start downloading.
								cacheService.download(item0.uri, false, false);
								return true;
							}

							final Intent downloadIntent = new Intent(
									"com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item0.uri);
							downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
							this.startService(downloadIntent);
							return true;
						}
					}
				}
			}
			break;

			case Audio230324._EXTRA_MENU_CACHE_CANCEL:
			{
				// Cancelling needs a bound cache service; there is no intent fallback.
				if (playlist != null && cacheService != null)
				{
					final AudioItem item0 = playlist.getItem(position);
					if (item0 != null)
					{
						cacheService.cancelDownload(item0.uri);
						return true;
					}
				}
			}
			break;

			case Audio230324._EXTRA_MENU_CACHE_DELETE:
			{
				if (playlist != null)
				{
					final AudioItem item0 = playlist.getItem(position);
					if (item0 != null)
					{
						if (cacheService != null)
						{
							// Just delete the file.
							cacheService.deleteCachedFile(item0.uri);
							return true;
						}

						final Intent deleteIntent = new Intent(
								"com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null,
								this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item0.uri);
						this.startService(deleteIntent);
						return true;
					}
				}
			}
			break;

			// Both groups simply play the row.
			case Audio230324._EXTRA_MENU_CACHE_DOWNLOAD_AND_PLAY:
			case EXTRA_MENU_PLAY:
			{
				playTrack(position);

				Audio230324.getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			case Audio230324._EXTRA_MENU_CACHE_PAUSE:
			{
				if (audioService != null)
				{
					// Pauses only when the row is the service's current item in this list; any
					// other row does nothing.
					if (playlist != null && isCurrentPlaylist() && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						final Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
						return true;
					}
				}
			}
			break;

			case Audio230324._EXTRA_MENU_CACHE_STOP:
			{
				if (audioService != null)
				{
					if (playlist != null && isCurrentPlaylist() && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						final Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
						return true;
					}
				}
			}
			break;

			case Audio230324._EXTRA_MENU_CACHE_REMOVE:
			{
				if (audioService != null && playlist != null)
				{
					boolean refreshNeeded = false;
					// For the playing row the service also rewinds to 0 before the cache version
					// is reset to 0. Other rows are reset only with a bound cache service, and
					// rows are redrawn only if something changed.
					if (isCurrentPlaylist() && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						refreshNeeded = true;

						if (cacheService != null)
						{
							final String fromURI = playlist.getUri(position);
							cacheService.setItemVersion(fromURI, 0);
						}
					}
					else
					{
						if (cacheService != null)
						{
							final String fromURI = playlist.getUri(position);
							cacheService.setItemVersion(fromURI, 0);
							refreshNeeded = true;
						}
					}

					if (refreshNeeded)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			}
			break;

			case MENU_GROUP_TRACK_INFO:
			{
				if (playlist != null)
				{
					final AudioItem item0 = playlist.getItem(position);
					if (item0 != null)
					{
						item0.type.isLive();
						// trackInfoItem must be set before showDialog, because onPrepareDialog
						// reads it to start the fetch.
						trackInfoItem = item0;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Inflates the controls stub, wires the buttons, sets up the list, restores any saved dialog
	 * and menu state, and then obtains a playlist in one of three ways: wait for a busy manager,
	 * ask it to load, or build the list straight from the resource arrays.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio230324_activity_title);

		final ViewStub itemControls = (ViewStub) this.findViewById(R.id.music_controls);
		if (itemControls != null)
		{
			itemControls.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the id from its own XML.
			itemControls.setInflatedId(View.NO_ID);
			final View inflated = itemControls.inflate();
			if (null == inflated)
			{
				itemControls.setVisibility(View.GONE);
			}
		}

		if (null == playButton)
		{
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (null == pauseButton)
		{
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		final ImageButton previousButton = (ImageButton) this.findViewById(R.id.prev);
		if (previousButton != null)
		{
			previousButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleIndicator = (ImageButton) this
				.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		final ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that content changes don't alter its size, so
		// updates skip relayout of the view itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appColor == -1)
		{
			appColor = AppColors.getDefaultColor(this);
		}

		boolean gettingTrackInfo = false;

		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// The key must stay identical to the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Get the track info request if there was one.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Set after the restore block; only a fresh launch auto-starts track 0.
		pendingScroll = savedInstanceState == null;

		// While the manager is loading or expanding, no new request is made; the result arrives by
		// broadcast. On a fresh start the expandable flag and refresh action are still worked out,
		// and progress is shown if expanding.
		if (Audio230324_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio230324_track_types, R.array.Audio230324_track_files);
				this.needRefreshAction = playlistExpandable;
			}

			if (Audio230324_PlaylistManager.isExpanding(this))
			{
				this.startRefreshProgress();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio230324_track_types, R.array.Audio230324_track_files);
			if (playlistExpandable)
			{
				this.needRefreshAction = true;
				// A maximum age of 0 is used while a track info request or dialog is being
				// restored; otherwise 86400000 ms, which is 24 hours.
				this.loadPlaylist((gettingTrackInfo || showingTrackInfo ? 0L : 86400000L));
			}
			else
			{
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio230324/playlist_712534_617121_230324";
				playlistExpander = playlistExpander.fromResources(this,
						R.array.Audio230324_track_files,
						R.array.Audio230324_track_titles,
						R.array.Audio230324_track_descriptions,
						R.array.Audio230324_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.className = getClass().getName();
				// Non-expandable lists are built synchronously and shown at once; no manager round
				// trip is needed.
				playlist = playlistExpander.build();
				refreshList();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Initialize last rotation
		final WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		//noinspection deprecation
		final Display display = manager.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Initialize the current color scheme.
		this.applyThemeColors(-1);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(final int id)
	{

		// The wait dialog is a cancellable indeterminate spinner; cancelling it stops the task and
		// clears the request. The info dialog inflates trackInfoView, which onPrepareDialog fills
		// each time it is shown.
		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (Audio230324.this.trackInfoTask != null)
						{
							Audio230324.this.trackInfoTask.cancel(true);
							Audio230324.this.trackInfoTask = null;
							Audio230324.this.trackInfoItem = null;
							Audio230324.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}

			case DIALOG_TRACK_INFO:
			{

				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView);

				builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag on OK or cancel keeps a closed dialog from being
						// restored or refilled after recreation.
						Audio230324.this.showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio230324.this.showingTrackInfo = false;
					}
				});

				return builder.create();
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareInMenu the share item is always shown as an action with the share icon;
		// otherwise it is removed.
		if (this.shareInMenu)
		{
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set; a deferred progress start
		// runs now that the item exists.
		if (this.needRefreshAction)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
			{
				this.startRefreshProgress();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops the blink timer, cancels any track info task and drops the service reference, so no
	 * callback reaches this destroyed instance through them.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		this.blinkTimer.stop();

		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Refresh saves the scroll position, then rebuilds the list. goto_current_track only toasts
	 * no_current_track. Repeat entries need a playlist and mark the item handled; shuffle entries
	 * leave handled false, so after changing the mode the result comes from super.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;

		int message = 0;
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				savePosition();
				expandPlaylist();

				Audio230324.getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			case R.id.goto_current_track:
			{
				message = R.string.no_current_track;
			}
			break;

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					final Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					final Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					handled = true;
				}
			}
			break;

			case R.id.shuffle_mode_off:
			{
				final Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffle, null);
			}
			break;

			case R.id.shuffle_mode_on:
			{
				final Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffle, null);
			}
			break;

			case R.id.stop:
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				return true;
			}

			case R.id.share:
			{
				String text = "";

				// With a prepared service the share text is its now-playing text, unless it is the
				// no_track string, followed by the current item's uri when it has one. Otherwise
				// the local current row is described; empty text falls back to the app label.
				if (audioService != null && audioService.isPrepared())
				{
					final String audioTitle = audioService.getNowPlayingText();
					if (audioTitle != null && audioTitle.length() > 0 &&
							!audioTitle.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, audioTitle);
					}

					AudioItem item0 = audioService.getCurrentItem();
					if (item0 != null)
					{
						if (item0.hasUrl())
						{
							if (text.length() > 0)
							{
								text += " ";
							}
							text += item0.uri;
						}
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem item0 = playlist.getCurrentItem();
						text = describeItem(item0);
					}
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppColors.getLabel(this, appColor));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				this.startActivity(shareIntent);
				return true;
			}
		}

		if (!handled)
		{
			if (message != 0)
			{
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
			else if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Saves the scroll position and track state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		this.savePosition();
		this.retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog each section appears only when its text is
	 * non-empty; for the wait dialog it picks the fetch: StreamMetadataTask for live streams,
	 * AssetInfoTask for assets, FileInfoTask otherwise.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (DIALOG_TRACK_INFO == id)
		{
			// Skips refilling when the flag is cleared or the view was never inflated, so stale
			// texts are not shown in a reused dialog.
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}

			TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (tv != null)
			{
				final String title = (trackInfoTitle == null || trackInfoTitle.length() == 0 ?
						this.getString(R.string.track_has_no_title) : trackInfoTitle);
				tv.setText(title);
			}

			final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}
				if (tv != null)
				{
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}

				if (tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}

			final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}

				if (tv != null)
				{
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}

				if (tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}

			final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}

				if (tv != null)
				{
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}

				if (tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}

			final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (tv != null)
				{
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}
				if (tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}

			final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}

				if (tv != null)
				{
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);

					// Pop back up to where the user was.
					final ScrollView scroller = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scroller != null)
					{
						// Posting defers the scroll until after the new text is laid out;
						// trackInfoScrollY is 0 for fresh info and the saved offset after
						// recreation.
						scroller.post(new Runnable()
						{
							@Override
							public void run()
							{
								scroller.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}
				if (tv != null)
				{
					tv.setVisibility(View.GONE);
				}
			}
		}
		else if (DIALOG_GETTING_TRACK_INFO == id)
		{
			final AudioItem item = Audio230324.this.trackInfoItem;
			if (item != null)
			{
				// Live streams get stream status from StreamMetadataTask. Other items read their tags
				// from an asset or a remote file.
				if (item.type.isLive())
				{
					// Skip the request for the URL that last returned bad HTML.
					if (isNewHtml(item.uri))
					{
						// Live streams report through showTrackInfo, which builds the status block
						// in setTrackInfo.
						Audio230324.this.trackInfoItem = item;
						final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(final TrackInfo2 info)
							{
								Audio230324.this.showTrackInfo(item, info);
							}

							@Override
							public void onTrackInfoError(final String uri, final Exception info)
							{
								Audio230324.this.showTrackInfo(item, TrackInfo2.empty());
							}
						};

						StreamMetadataTask task = new StreamMetadataTask(listener);
						Audio230324.this.trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}

					// The URL that last returned bad HTML is not requested again; the dialog opens
					// at once with the item's own title and description.
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				Audio230324.this.trackInfoItem = item;
				final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(final TrackInfo2 info)
					{
						// Clears the request before posting, so a state save in between does not
						// restart the fetch.
						Audio230324.this.trackInfoTask = null;
						Audio230324.this.trackInfoItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									Audio230324.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

									// TrackInfo2.empty() is compared by identity and marks "no
									// data". In that case the dialog falls back to the item's own
									// title and description. For example, item title "Song" with
									// tag title "Intro" gives "Song", a blank line, then "Intro".
									// Tags carry no comment or description: those come from the
									// item as on the fallback path.
									if (info != null && info != TrackInfo2.empty())
									{
										final String newline = System.getProperty("line.separator");
										Audio230324.this.trackInfoTitle = item.title + newline
												+ newline + info.title;
										Audio230324.this.trackInfoAlbum = info.album;
										Audio230324.this.trackInfoArtist = info.artist;
										Audio230324.this.trackInfoYear = info.year;
										Audio230324.this.trackInfoShoutcast = "";
										Audio230324.this.trackInfoDescription = item.description;
									}
									else
									{
										Audio230324.this.trackInfoTitle = item.title;
										Audio230324.this.trackInfoAlbum = "";
										Audio230324.this.trackInfoArtist = "";
										Audio230324.this.trackInfoYear = "";
										Audio230324.this.trackInfoShoutcast = "";
										Audio230324.this.trackInfoDescription = item.description;
									}

									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}

					@Override
					public void onTrackInfoError(final String uri, final Exception t)
					{
						Audio230324.this.trackInfoTask = null;
						Audio230324.this.trackInfoItem = null;
						// The wait dialog closes with the screen's message.
						if (handler != null)
						{
							// The error runnable is a separate class that receives this activity.
							handler.post(new Audio230324TrackInfoErrorRunnable(Audio230324.this));
						}
					}
				};

				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					Audio230324.this.trackInfoTask = task;
					try
					{
						// Assets live under the list's folder. Example: folder "tracks" and uri
						// "a.mp3" give "tracks/a.mp3"; an empty or null folder leaves "a.mp3".
						String assetPath = item.uri;
						final String prefix = playlist != null ? playlist.folder : null;
						if (prefix != null && !"".equals(prefix))
						{
							assetPath = prefix + "/" + assetPath;
						}

						final AssetFileDescriptor afd;
						// openFd throws IOException for a missing asset; the catch clears the
						// request and replaces the wait dialog with an error toast naming the
						// track.
						afd = getAssets().openFd(assetPath);
						task.execute(new AssetFileDescriptor[]{afd});
					}
					catch (IOException e)
					{
						e.printStackTrace();

						Audio230324.this.trackInfoTask = null;
						Audio230324.this.trackInfoItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									Audio230324.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
									showToast(Audio230324.this.getString(R.string.error_getting_track_data, item.title));
								}
							});
						}
					}
					return;
				}

				FileInfoTask task = new FileInfoTask(listener);
				Audio230324.this.trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// Reached when no item is pending, for instance when a wait dialog is reshown without
			// a saved request; the dialog is removed with a status error toast.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Audio230324.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						showToast(getString(R.string.cache_track_error_getting_status));
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{

		// Checks the shuffle and repeat radio items that match the stored modes each time the menu
		// opens; a repeat mode other than ALL_TRACKS or ONE_TRACK keeps repeat_mode_off checked.
		final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			final SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null)
			{
				final Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				final int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				final MenuItem activeShuffleItem = shuffleSubMenu.findItem(itemId);
				if (activeShuffleItem != null)
				{
					activeShuffleItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			final SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null)
			{
				int itemId = R.id.repeat_mode_off;
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode)
				{
					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
					}
					break;

					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
					}
					break;

					case OFF:
					default:
						// Handled by OFF initialization above.
						break;
				}
				final MenuItem activeRepeatItem = repeatSubMenu.findItem(itemId);
				if (activeRepeatItem != null)
				{
					activeRepeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code tells which sound type to set for the pending row. A grant calls
	 * setAsRingtone; a denial does nothing visible. Every outcome resets the pending values.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch (requestCode)
		{
			case Audio230324.REQUEST_SET_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			case Audio230324.REQUEST_SET_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case REQUEST_SET_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * After returning from the stop state, an expandable list is refreshed: EXPANDED status
	 * rebuilds it, SAVED reloads the saved copy with the 24-hour maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			final PlaylistStatus manage = Audio230324_PlaylistManager.readStatus(this);
			if (manage == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (manage == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining state; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle)
	{
		super.onSaveInstanceState(bundle);

		// Only an in-flight request is saved, so onCreate can tell from the key's presence that a
		// fetch was pending.
		if (this.trackInfoItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		bundle.putString("LastBad7Html", lastBadHtml);

		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing; otherwise no value
		// is written and onCreate reads 0.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			final View scroller = this.trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				this.trackInfoScrollY = scroller.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with its START action unless bound or binding, binds the cache
	 * service, and registers the three receivers. onStop releases each of these, so the two
	 * methods must change together.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the audio service if needed
		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;
			Intent intent = null;

			intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheServiceBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when absent; onStop unregisters them and sets them to null,
		// so each start registers exactly one of each.
		if (null == this.audioReceiver)
		{
			// Create local broadcast interpreter and register for events
			IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null)
			{
				this.registerReceiver(this.audioReceiver, filter);
			}
		}

		if (null == this.ringtoneReceiver)
		{
			// Create local broadcast interpreter and register for events
			final IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
			{
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (null == this.playlistReceiver)
		{
			// Create local broadcast interpreter and register for playlist events.
			final IntentFilter filter = new IntentFilter(
					"com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
			{
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Refreshes the seek bar for a service that was already bound or is already playing this
		// list.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save playlist if needed
		if (playlistExpandable && !Audio230324_PlaylistManager.isSavingOrExpanding(this))
		{
			this.savePlaylist();
		}

		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Release the service and receivers
		if (this.serviceBound)
		{
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheServiceBound)
		{
			unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
		}
		if (this.audioReceiver != null)
		{
			unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null)
		{
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Clears the cached title view and seek bar so they are looked up again after a restart.
		this.trackTitleView = null;
		this.seekBar = null;

		this.stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(final int swatch, final int textSwatch)
	{
		// -1 means no swatch; only a real swatch paints the controls bar, while the text swatch
		// always goes to applyThemeColors, where -1 means "derive from the theme".
		if (-1 != swatch)
		{
			this.toolbarColor = swatch;

			final LinearLayout group0 = (LinearLayout) this.findViewById(R.id.music_controls);
			if (group0 != null)
			{
				group0.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(textSwatch);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if (!"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{

			final String action = intent.getAction();

			// Loaded and expanded lists are handled the same way: keep the stored repeat and
			// shuffle modes over the list's own, reconcile with the service, redraw, update the
			// indicators, and hand over the list if the service was following this screen.
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before playlist is replaced, against the old list. Example: a service
				// with no list or one matching the old list gets the new one; a service playing an
				// unrelated list keeps it.
				boolean refreshPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				final Playlist.RepeatMode repeat = getRepeatMode();
				final Playlist.ShuffleMode shuffle = getShuffleMode();

				final Playlist newPlaylist = Audio230324_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the loaded list back through the manager.
					savePlaylist();

					// Hand the new playlist to the audio service.
					if (refreshPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null)
					{
						// Restarts the time blink when the service is paused on this newly loaded
						// list.
						if (isCurrentPlaylist() &&
								audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy leads to a full expand from the resources.
				expandPlaylist();
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean refreshPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				final Playlist.RepeatMode repeat = getRepeatMode();
				final Playlist.ShuffleMode shuffle = getShuffleMode();

				final Playlist newPlaylist = Audio230324_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Hand the new playlist to the audio service.
					if (refreshPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Expansion is finished, so the refresh progress stops.
				stopRefreshProgress();
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusString = intent
						.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The STATUS extra must be a PlaylistStatus name, since valueOf throws for any
					// other string; only ERROR_EXPANDING stops the refresh progress.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
						}
						break;

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{

		}
	}

	/**
	 * Translates service broadcasts into control updates. Every broadcast is dropped unless the
	 * service's list is this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Get the action
			final String action = intent.getAction();

			if (!isCurrentPlaylist())
				return;

			if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the new state
				final String state = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
				intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);

				// respond to the actual state
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing shows the pause button, stops the blink with the time visible and
					// resets the bar and time to 0:00.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayPauseVisible(true);

						if (blinkTimer != null)
						{
							if (currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
					}
					break;

					case Stopped:
					{
						// Stopped resets the bar and time, shows play, stops the blink and clears
						// the title unless it already shows no_track.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						setPlayPauseVisible(false);

						if (blinkTimer != null)
						{
							if (currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;

					// Playing reloads the bar, which also starts the once-a-second updater, and
					// stops the blink.
					case Playing:
					{
						updateSeekBar();
						setPlayPauseVisible(true);

						if (blinkTimer != null)
						{
							if (currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
					}
					break;

					// Paused shows play and starts blinking the current time.
					case Paused:
					{
						setPlayPauseVisible(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
					break;

					default:
						break;
				}

				// Redraws every row after any state change, so each row reflects the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action))
			{
				// Seeks reported by the service move the bar and label; without a bar nothing
				// changes.
				if (seekBar != null)
				{
					// Get the new position
					final int seekPosition = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION",
							0);

					// Update text view
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String remoteNowPlaying = intent
						.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text received while the service is stopped
				// clears the title instead, unless the title already reads no_track.
				if (remoteNowPlaying == null || remoteNowPlaying.length() == 0)
				{
					remoteNowPlaying = getString(R.string.no_track);
				}
				else
				{
					// While stopped, clear the title unless it already shows "no track".
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							remoteNowPlaying = "";
						}
					}
				}

				setTrackTitle(remoteNowPlaying);
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action))
			{
				final String error = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with disk and playback. It clears flags of
	 * files that are gone or of a disabled cache, requeues queued downloads when auto-download is
	 * on, and sets the playing row's state. It reports whether anything changed so onPostExecute
	 * redraws; owner must be assigned before execute(), as every step reads through it.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		Audio230324 owner;

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean refreshNeeded = false;

			if (owner.playlist != null && owner.cacheService != null)
			{
				final boolean storageAvailable = CachePreferences.isCacheEnabled();
				final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (owner.audioService != null)
				{
					final boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// AudioItem.empty() is used when the service plays another list, so matches()
					// matches no row.
					final AudioItem currentAudioItem = isCurrentPlaylist ?
							owner.audioService.getCurrentItem() : AudioItem.empty();

					final int listSize = owner.playlist.size();
					// The loop checks isCancelled on each row, so cancel(true) from onStop ends it
					// early.
					for (int index = 0; index < listSize && !isCancelled(); index++)
					{
						AudioItem playlistItem = owner.playlist.getItem(index);
						if (playlistItem == null)
						{
							continue;
						}

						String url = playlistItem.uri;
						boolean isCurrentItem = playlistItem.matches(currentAudioItem);

						if (owner.cacheService.contains(url))
						{
							final CacheItem cacheItem = owner.cacheService.getItem(url);
							// Example: a flagged entry whose cached file was deleted, or any
							// flagged entry while caching is disabled, gets its flag cleared and
							// triggers a redraw.
							if (cacheItem.flagged && !(storageAvailable && owner.isCachedFilePresent(url)))
							{
								// The file can't be found, reset the flag in the cache.
								owner.cacheService.setFlag(url, false);
								refreshNeeded = true;
							}

							final CacheState cacheState = cacheItem.state;

							// Queued entries are sent to download again only for cacheable,
							// non-live items while auto-download is on.
							if (autoDownload && cacheState == CacheState.QUEUED)
							{
								if (playlistItem.isCacheable())
								{
									if (!playlistItem.type.isLive())
									{
										// Requeue the file.
										owner.cacheService.download(playlistItem.uri, false, false);
									}
								}
							}
							else if (cacheState == CacheState.PLAYING ||
									cacheState == CacheState.STREAMING)
							{
								// Reset the cache state of an item that is no longer playing.
								if (!isCurrentPlaylist || !isCurrentItem)
								{
									owner.cacheService.setStatus(url, CacheState.STOPPED);
									refreshNeeded = true;
								}
							}
						}

						// If this audio item is currently playing, update the cache state
						// to match the service (play/pause/etc).
						if (isCurrentPlaylist && isCurrentItem)
						{
							// The current row takes the live service state: STREAMING when playing
							// a stream, PLAYING when playing otherwise, PAUSED when paused; a
							// stopped service leaves it unchanged.
							if (owner.audioService.isPlaying())
							{
								CacheState state = CacheState.PLAYING;
								if (owner.audioService.isStreaming())
								{
									state = CacheState.STREAMING;
								}
								owner.cacheService.setStatus(url, state);
								refreshNeeded = true;
							}
							else if (owner.audioService.isPaused())
							{
								owner.cacheService.setStatus(url, CacheState.PAUSED);
								refreshNeeded = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the flags are checked; playback states
					// are left as they are.
					final int listSize = owner.playlist.size();
					for (int index = 0; index < listSize && !isCancelled(); index++)
					{
						AudioItem playlistItem = owner.playlist.getItem(index);
						if (playlistItem == null)
						{
							continue;
						}

						String url = playlistItem.uri;
						if (owner.cacheService.contains(url))
						{
							final CacheItem cacheItem = owner.cacheService.getItem(url);
							if (cacheItem.flagged && !(storageAvailable && owner.isCachedFilePresent(url)))
							{
								// The file can't be found, reset the flag in the cache.
								owner.cacheService.setFlag(url, false);
								refreshNeeded = true;
							}
						}
					}
				}
			}

			return new Boolean(refreshNeeded);
		}

		@Override
		protected final void onPostExecute(Object result0)
		{
			final Boolean result = (Boolean) result0;
			// A cancelled task never redraws; a completed one redraws only when the pass changed
			// something.
			if (!isCancelled() && result.booleanValue())
			{
				if (owner.recyclerView != null)
				{
					RecyclerView.Adapter adapterHolder = owner.recyclerView.getAdapter();
					if (adapterHolder != null)
					{
						adapterHolder.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
