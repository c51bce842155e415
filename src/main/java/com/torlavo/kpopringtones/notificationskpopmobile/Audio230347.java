/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle, repeat and seek
 * controls, and drives playback through a bound AudioService, to which it sends its requests as
 * intents. The playlist comes straight from resource arrays or, when it is expandable, from
 * Audio230347_PlaylistManager, which loads, expands and saves it as a JSON file and reports back
 * by broadcast; syncServicePlaylist then hands the result to the service. Shuffle and repeat modes
 * live in shared preferences and are copied into both the activity's playlist and the service's. A
 * long press on a row can set the track as ringtone, notification or alarm sound through a chain
 * of write-settings and storage permission requests, or can fetch track details in a background
 * task and show them in a dialog. Service bindings and receivers are set up in onStart and
 * released in onStop.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons, and as the item-click and context-menu
 * listener that PlaylistAdapter calls back for row taps and long presses.
 */
public class Audio230347 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Set from Playlist.isExpandable or restored from saved state. When true, the playlist goes
	 * through the playlist manager, so onStop saves it to file and onRestart reloads or expands it
	 * again.
	 */
	private boolean playlistExpandable;
	/**
	 * Null until playerConnection connects, and cleared again in onDestroy. Binding completes
	 * asynchronously, so every use first checks for null.
	 */
	private AudioService audioService;
    /**
     * Set only while the cache service is bound. Context menu actions fall back to sending intents
     * to AudioCacheService when this is null.
     */
    private AudioCacheService cacheService;
	/**
	 * The list shown by the adapter. It is replaced by playlist manager broadcasts, or by the
	 * service's own copy when the service already holds a matching playlist.
	 */
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Last text put in the title view. Compared against the no_track string to decide whether a
	 * stop should blank the title, and kept across recreation through instance state.
	 */
	private String statusText;
	private View trackInfoView;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose details are being fetched for the progress dialog. It is saved in instance state,
	 * so a non-null value after restore tells onCreate that a fetch was under way.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private LoadTask cacheLoadTask;
    private CacheSyncTask cacheSyncTask;
	/**
	 * Colors for the transport icons and time labels until applyToolbarColors replaces them with
	 * the toolbar's title color; secondaryColor is the dimmed tint for inactive shuffle and repeat
	 * indicators.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
    /**
     * Together with pendingPosition, remembers which context menu action and row are waiting on a
     * permission grant; -1 means nothing is pending. Both must survive the trip to the settings
     * screen or the permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceConnected is true between onServiceConnected and unbinding. serviceBinding marks a
     * bind that is already requested, so onStart does not bind twice while the first bind is still
     * pending; onStop resets both.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Current phase of the blinking time label; each blink tick flips it.
     */
    private boolean timeHidden = false;
    /**
     * Created while the activity is constructed, so its runnables run on the main thread. Task
     * callbacks use it to add and remove dialogs from there.
     */
    private final Handler handler = new Handler();

    private static boolean featureEnabled;
    private static ParentChecker parentChecker;
	static
	{
        // Shared by every instance of the activity; isParentReachable asks parentChecker whether
        // the parent screen can be reached.
        featureEnabled = true;
        parentChecker = new ParentChecker();
	}

	private static String eventName()
	{
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

    @Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    @Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    @Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the fixed key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int titleColor)
	{
		// A value of -1 means no swatch color was found, so the controls bar keeps its background
		// and only the text and icon tints are updated.
		if (bgColor != -1)
		{
			swatchColor = bgColor;
			// The controls bar is the layout inflated from the ViewStub in onCreate; before
			// inflation or in another layout the lookup can return null, hence the check.
			LinearLayout musicControls = (LinearLayout) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(swatchColor);
		}
		applyToolbarColors(titleColor);
	}

	private void applyToolbarColors(int titleColor)
	{
		// A titleColor of -1 means take the color from the toolbar theme. If the theme attribute
		// does not resolve, primaryColor keeps its earlier value, starting with the field's
		// initial color.
		if (titleColor == -1)
		{
			int themeFlags = ThemeUtils.resolveResourceId(this, com.torlavo.kpopringtones.notificationskpopmobile.R.attr.toolbar_theme);
			if (themeFlags != 0)
			{
				titleColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeFlags));
				primaryColor = titleColor;
			}
		} else primaryColor = titleColor;
		// secondaryColor falls back to primaryColor and is dimmed with getInactiveColor only when
		// the toolbar theme resolves. For example, with no toolbar theme, shuffle and repeat get
		// the very same tint as play and pause.
		secondaryColor = primaryColor;
		int themeFlags = ThemeUtils.resolveResourceId(this, com.torlavo.kpopringtones.notificationskpopmobile.R.attr.toolbar_theme);
		if (themeFlags != 0)
		{
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeFlags), primaryColor);
		}
		// Each view is checked with instanceof before tinting, so missing views or views of
		// another type are skipped. Shuffle and repeat get the secondary tint; all the others get
		// the primary one.
		View colorView;
		colorView = findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.play);
		if (colorView instanceof ImageView)
			((ImageView) colorView).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		colorView = findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.pause);
		if (colorView instanceof ImageView)
			((ImageView) colorView).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		colorView = findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.track_title);
		if (colorView instanceof TextView)
			((TextView) colorView).setTextColor(primaryColor);
		colorView = findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.time_current);
		if (colorView instanceof TextView)
			((TextView) colorView).setTextColor(primaryColor);
		colorView = findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.prev);
		if (colorView instanceof ImageView)
			((ImageView) colorView).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		colorView = findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.next);
		if (colorView instanceof ImageView)
			((ImageView) colorView).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		colorView = findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.indicator_shuffle);
		if (colorView instanceof ImageView)
			((ImageView) colorView).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		colorView = findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.indicator_repeat);
		if (colorView instanceof ImageView)
			((ImageView) colorView).setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		colorView = findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.time_total);
		if (colorView instanceof TextView)
			((TextView) colorView).setTextColor(primaryColor);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Puts the check mark in each sub-menu on the mode read from preferences, so the menu
		// matches the indicators even after a mode was changed by tapping them.
		MenuItem shuffleItem = menu.findItem(com.torlavo.kpopringtones.notificationskpopmobile.R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				MenuItem selectedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.torlavo.kpopringtones.notificationskpopmobile.R.id.shuffle_mode_off : com.torlavo.kpopringtones.notificationskpopmobile.R.id.shuffle_mode_on);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(com.torlavo.kpopringtones.notificationskpopmobile.R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId;
				// Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the "off" entry.
				switch (repeatMode)
				{
					case ONE_TRACK:
						menuId = com.torlavo.kpopringtones.notificationskpopmobile.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = com.torlavo.kpopringtones.notificationskpopmobile.R.id.repeat_mode_all;
						break;
					default:
						menuId = com.torlavo.kpopringtones.notificationskpopmobile.R.id.repeat_mode_off;
						break;
				}
				MenuItem selectedItem = repeatMenu.findItem(menuId);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public String[] getParentClassNamesArray()
    {
        // The base activity uses these class names to find parent screens.
        return getResources().getStringArray(com.torlavo.kpopringtones.notificationskpopmobile.R.array.activity_000_classes);
    }

	/**
	 * Receives results from the playlist manager service. LOADED and EXPANDED adopt the manager's
	 * current playlist, NOT_LOADED starts an expansion, and ERROR stops the refresh spinner when
	 * expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230347.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
                // Worked out before playlist is replaced: true when the service has no playlist or
                // is holding the old one, which means the service may be given the new list and
                // restarted from index 0.
                boolean callSetPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// The modes come from preferences rather than from the file, so a loaded playlist
				// always picks up the user's latest shuffle and repeat choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist plist = Audio230347_PlaylistManager.getCurrentPlaylist();
				if (plist != null)
				{
					playlist = plist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the playlist straight back to file, so the saved copy carries the
                    // modes just applied.
                    savePlaylistToFile();
                    if(callSetPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    // When the service is paused on this playlist, the time label starts blinking
                    // again after the new list is shown.
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
                // A load that did not produce a playlist falls back to building it from resources.
                // expandPlaylist asks the manager to save after expanding, so the next start can
                // load the file.
                expandPlaylist();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230347.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as the loaded case, except that saving is left to the manager, and the
                // refresh spinner started by expandPlaylist is stopped whether or not a playlist
                // came back.
                boolean callSetPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist plist = Audio230347_PlaylistManager.getCurrentPlaylist();
                if (plist != null)
                {
                    playlist = plist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(callSetPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230347.PlaylistManager.broadcast.ERROR".equals(action))
			{
                String status = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra has to be a PlaylistStatus constant name, because valueOf
                    // throws on any other string. Only an expansion error has anything to undo
                    // here: the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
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
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives playback broadcasts from AudioService. Every action is ignored unless the service
	 * is playing this activity's playlist, so playback of another screen's list leaves these
	 * controls untouched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistPlaying())
				return;
			if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
				intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; valueOf rejects anything else.
				switch(AudioService.PlaybackState.valueOf(state))
				{
				case Preparing:
					{
						// A new track is starting: the title takes the service's text, the pause
						// button is shown, blinking stops with the time label visible, and the
						// seek bar and time go back to the start.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					break;
				case Paused:
					// Paused shows the play button and starts the time blink; the other states
					// stop the blink and make the label visible again.
					updatePlayPauseButtons(false);
					if (blinkTimer != null)
						blinkTimer.start();
					break;
				case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
				case Stopped:
					{
						// The seek bar may have been dropped in onStop, so it is looked up again
						// here before it is reset.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Blanks the title after a stop, unless the title is already showing the
						// no_track text.
						if (statusText != null && !statusText.equals(getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.no_track)))
							setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Rebinds every row after any state change so the list reflects the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in the same units as the seek bar maximum, which
					// refreshPlaybackUi sets from the service's getDuration.
					int seekPosition = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
				// Example: if "Song" arrives while the service is stopped and the title shows
				// something other than no_track, the title is blanked. A null or empty text shows
				// no_track instead.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.no_track)))
						nowPlayingText = "";
				} else nowPlayingText = getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.no_track);
				setTrackTitle(nowPlayingText);
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action))
			{
				// A service error message takes over the title line; a missing message leaves the
				// title as it is.
				String error = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	//  Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the label between visible and invisible. timeHidden records which
			// phase is showing, so the next tick can undo it.
			if (currentTimeView != null)
			{
				if (timeHidden)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeHidden = !timeHidden;
			}
		}
	});

	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Updates the seek bar and time from the service once, then schedules itself again
			// 1000 ms later only while the service is playing, so polling ends on its own after a
			// pause or stop.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					// A position of -1 means the service has none, so the time label shows "0:00".
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private void setTrackTitle(String text)
	{
		// The title view is found once and cached; playTrack and onStop clear the cache so it is
		// looked up again.
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Builds the share line for an item. Example: title T, no album, artist R, year Y gives "T (R,
	 * Y)", and an item with a URL adds a space and the uri. With no title only the uri is used, or
	 * an empty string when there is none. The result is always wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String trackDetails = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// Only the fields that are present go inside the parentheses, in the order album,
				// artist, year, separated by ", "; with none of them there are no parentheses at
				// all.
				if (haveAlbum || haveArtist || haveYear)
				{
					title += " (";
					if (haveAlbum)
					{
						title += album;
						if (haveArtist)
							title += ", " + artist;
						if (haveYear)
							title += ", " + year;
					} else if (haveArtist)
					{
						title += artist;
						if (haveYear)
							title += ", " + year;
					} else if (haveYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.hasUrl())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
				trackDetails = title;
			} else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					trackDetails = item.uri;
			}
		}
		return getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.listening_to, trackDetails);
	}

	private void startRefreshProgress()
	{
		// Before onCreateOptionsMenu has run, refreshItem is still null, so the spinner is
		// deferred through startProgressWhenActionReady, which onCreateOptionsMenu checks.
		boolean doDefer = true;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			doDefer = false;
		}
		startProgressWhenActionReady = doDefer;
	}

	private void stopRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Also clears any deferred start, so a menu created later does not show a spinner that has
		// already been stopped.
		startProgressWhenActionReady = false;
	}

	private boolean isPlaylistPlaying()
	{
		// True only when the service is bound and its playlist matches this activity's. Most
		// controls use this to choose between talking to the service and changing the local
		// playlist.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private void refreshPlaybackUi()
	{
		// Looks the seek bar up on every call, since onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.seekbar);
		if (seekBar != null)
		{
			// The seek bar is disabled unless the service is playing this playlist, so dragging
			// cannot seek another list's track.
			if (audioService == null || !isPlaylistPlaying())
			{
				seekBar.setEnabled(false);
			} else 
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// A null title view means the title has not been set since playTrack or onStop
					// reset it, so it takes the service's text.
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// The position variable is reused for the duration; -1 again means unknown and
					// shows "0:00".
					seekPosition = audioService.getDuration();
					if (seekPosition != -1)
					{
						setTotalTime(TimeFormatter.format(seekPosition));
					} else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						// Starts the one-second polling loop of progressRunnable.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else
				{
					seekBar.setProgress(0);
				}
				// Replaced on every refresh. Only user drags seek, and only while this playlist is
				// playing; the time label follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlaylistPlaying())
									audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}
					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button is shown only when playback is on and it is this playlist that plays.
		// For example, if another list is playing in the service, this screen still shows play.
		boolean getTrackState = isPlaying && isPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.play);
		if (playButton != null)
		{
			if (getTrackState)
			{
				playButton.setVisibility(View.GONE);
			} else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.pause);
		if (pauseButton != null)
		{
			if (getTrackState)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			// Play gives this playlist to the service before starting it, so pressing play always
			// switches the service to this screen's list, starting at the playlist's current index
			// or 0 when there is no playlist.
			if (viewId == com.torlavo.kpopringtones.notificationskpopmobile.R.id.play)
			{
				if (audioService != null)
				{
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
					Intent playTracksIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playTracksIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", currentIndex);
					// This activity always passes player type 0, both here and when binding in
					// onStart.
					playTracksIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
					startService(playTracksIntent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == com.torlavo.kpopringtones.notificationskpopmobile.R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == com.torlavo.kpopringtones.notificationskpopmobile.R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == com.torlavo.kpopringtones.notificationskpopmobile.R.id.prev)
			{
				// While the service plays this list, previous and next go to the service;
				// otherwise only the local cursor moves and the list is redrawn, so the next play
				// starts from the new position.
				if (isPlaylistPlaying())
				{
					Intent prevTrackIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevTrackIntent);
				} else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else Toast.makeText(this, com.torlavo.kpopringtones.notificationskpopmobile.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (viewId == com.torlavo.kpopringtones.notificationskpopmobile.R.id.next)
			{
				if (isPlaylistPlaying())
				{
					Intent nextTrackIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextTrackIntent);
				} else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else Toast.makeText(this, com.torlavo.kpopringtones.notificationskpopmobile.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (viewId == com.torlavo.kpopringtones.notificationskpopmobile.R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE, and shows a toast that names the new
				// state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					mode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.audio_shuffle_is_on);
					setShuffleMode(mode, message);
				} else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.audio_shuffle_is_off);
					setShuffleMode(mode, message);
				}
			} else if (viewId == com.torlavo.kpopringtones.notificationskpopmobile.R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				String message;
				// Each tap moves repeat one step through OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF.
				switch (mode)
				{
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.repeating_current_song);
						setRepeatMode(mode, message);
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.repeating_all_songs);
						setRepeatMode(mode, message);
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						message = getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.repeat_is_off);
						setRepeatMode(mode, message);
						break;
					default:
						break;
				}
			}
		}
	}

	private boolean isNewHtml(String html)
	{
		// A null uri never counts as new. The comparison is against lastBadHtml, which is kept
		// across recreation in instance state.
		return (html != null && !html.equals(lastBadHtml));
	}

	void showTrackInfo(final AudioItem thisItem, final TrackInfo2 info)
	{
		// Clears the in-flight markers first, so the progress dialog's cancel listener and
		// onSaveInstanceState no longer treat a fetch as running.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Runs on the handler's thread: closes the progress dialog, fills the
						// fields that onPrepareDialog reads for dialog 2, then shows dialog 2.
						removeDialog(3);
						// A result that is null or is the very TrackInfo2.empty() object falls
						// back to the item's own title, with no stream section.
						if (info != null && info != TrackInfo2.empty())
						{
							String lineSeparator = System.getProperty("line.separator");
							String description;
							if (info.getSongTitle().length() > 0)
							{
								// With a song title from the stream, the dialog title becomes the
								// item title, a blank line, then the song title, using the
								// platform line separator.
								description = thisItem.title + lineSeparator + lineSeparator + info.getSongTitle();
							} else description = thisItem.title;
							trackTitle = description;
							// A non-zero status reads as online.
							String icyInfo = getString(info.status != 0 ?
									com.torlavo.kpopringtones.notificationskpopmobile.R.string.metadata_status_online : com.torlavo.kpopringtones.notificationskpopmobile.R.string.metadata_status_offline);
							// Each metadata line is a formatted string resource that takes the
							// listener counts or the bitrate from the result.
							icyInfo += lineSeparator + getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
							icyInfo += lineSeparator + getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.metadata_peak_listeners, info.peakListeners);
							icyInfo += lineSeparator + getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.metadata_max_listeners, info.maxListeners);
							icyInfo += lineSeparator + getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.metadata_bitrate, info.bitrate);
							trackShoutcast = icyInfo;
						} else
						{
							trackTitle = thisItem.title;
							trackShoutcast = "";
						}
						trackArtist = "";
						trackAlbum = "";
						trackYear = "";
						trackDescription = thisItem.description;
						// A fresh dialog starts scrolled to the top; only a restored dialog reuses
						// the saved scroll.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isNewHtml(thisItem.uri);
					}
				});
	}

	private SharedPreferences getPrefs()
	{
		// A named preference file for shuffle and repeat modes, separate from the activity's
		// default preferences, which hold the list position.
		SharedPreferences prefs = getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	private void savePreferences()
	{
		// Nothing is saved before the layout manager exists.
		if (layoutManager != null)
		{
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// Both ListView.INVALID_POSITION and RecyclerView.NO_POSITION are -1, so a list with
			// no fully visible row saves position 0.
			if (firstVisibleItemPosition == ListView.INVALID_POSITION)
				firstVisibleItemPosition = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItemPosition);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously before onPause returns.
					editor.commit();
				}
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// Shuffling the activity's playlist happens first, so the service check below can compare
		// against the new order.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			// The service's playlist is reshuffled only if its order differs from the activity's.
			// When both share one order, for example when the service holds this very object, it
			// is not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Persisted under PLAYLIST_MODE so getShuffleMode, the menu and later launches see
				// the same mode.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The stored preference wins, with SEQUENTIAL as the default when nothing is stored. A
		// stored string that is not a ShuffleMode name makes valueOf throw.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
		    int color;
			// SHUFFLE keeps the current icon and uses the active color; SEQUENTIAL, and any other
			// value, use the shuffle icon with the dimmed color.
			switch(mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(com.torlavo.kpopringtones.notificationskpopmobile.R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
				case SHUFFLE:
					color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.torlavo.kpopringtones.notificationskpopmobile.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service gets the mode through its setter, while the activity's playlist field is set
		// directly.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Persisted under REPEAT_MODE, read back by getRepeatMode, onPrepareOptionsMenu
				// and expandPlaylist.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		// Reads the stored mode, with OFF as the default. As with shuffle, an unknown stored name
		// makes valueOf throw.
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatImage = (ImageView) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.indicator_repeat);
		if (repeatImage != null)
		{
		    int color;
			// OFF gets the plain repeat icon with the dimmed color, ONE_TRACK the single-repeat
			// icon, and ALL_TRACKS the plain icon. Both active modes end up with the primary color
			// through the final setColorFilter.
			switch(mode)
			{
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(com.torlavo.kpopringtones.notificationskpopmobile.R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
                    break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(com.torlavo.kpopringtones.notificationskpopmobile.R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
                    break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(com.torlavo.kpopringtones.notificationskpopmobile.R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, com.torlavo.kpopringtones.notificationskpopmobile.R.attr.colorPrimary));
					color = primaryColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(com.torlavo.kpopringtones.notificationskpopmobile.R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
			}
			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public final void onItemClick(int itemId)
	{
		// Negative ids, which the adapter may send for rows without a position, are ignored.
		if (itemId < 0)
			return;
		playTrack(itemId);
		eventName();
		getActivityTitleForAnalytics();
	}

	private void expandPlaylist()
	{
		// Asks the manager to rebuild the playlist from the four resource arrays and save it to
		// the same JSON file that loadPlaylist reads. The spinner runs until PLAYLIST_EXPANDED or
		// an ERROR_EXPANDING status arrives.
		Intent playlistManagerIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230347.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio230347_PlaylistManager.class);
		// The expander carries the id, source, class name and current modes, and is built and
		// stored as the manager's current playlist before the service starts.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio230347/playlist_712534_617121_230347";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio230347_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistManagerIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", com.torlavo.kpopringtones.notificationskpopmobile.R.array.Audio230347_track_files);
		playlistManagerIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", com.torlavo.kpopringtones.notificationskpopmobile.R.array.Audio230347_track_titles);
		playlistManagerIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.torlavo.kpopringtones.notificationskpopmobile.R.array.Audio230347_track_descriptions);
		playlistManagerIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.torlavo.kpopringtones.notificationskpopmobile.R.array.Audio230347_track_types);
		playlistManagerIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230347_playlist.json");
		playlistManagerIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManagerIntent);
		startRefreshProgress();
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is reused, so quick repeated taps replace its text instead of stacking
			// messages.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // With no TelephonyManager the device is treated as having a phone; only PHONE_TYPE_NONE
        // counts as no phone.
        if (tm == null)
            return true;
        return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // From API 23 on, changing system sounds needs the WRITE_SETTINGS grant, which only the
        // system settings screen can give; older versions are always treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else
            return true;
    }

    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        // Stored before the dialog, because the grant comes back later in onActivityResult, which
        // needs to know which action and row to continue with.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        String message = getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog_, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        // Opens the write-settings screen for this package; its result comes back
                        // to onActivityResult as request 50.
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                        startActivityForResult(i, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        // Declining, or any other button, drops the pending action so a later
                        // result cannot act on it.
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode)
        {
            case 50:
                // After the settings screen the grant is checked again; if it was given, the same
                // action moves on to the storage permission step. Example: ringtone on row 4
                // continues as requestStoragePermission(1, 4).
                if (!canWriteSettings())
                {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                else
                if (pendingRequestCode != -1 && pendingPosition != -1)
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 match the context menu groups for ringtone, notification and
        // alarm. Only a granted first result sets the sound, using the row saved in
        // pendingPosition.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingPosition, android.media.RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingPosition, android.media.RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingPosition, android.media.RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after every result, granted or not, so a stale row is
        // never reused.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    private void requestStoragePermission(int requestCode, int position)
    {
        // Recorded first, because both the rationale dialog and the permission result read these
        // fields later.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // Three outcomes: if not granted and a rationale is due, explain and then ask; if not
        // granted, ask at once; if already granted, set the sound right away and clear the pending
        // action.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog_, int which)
                        {
                            switch (which)
                            {
                                case Dialog.BUTTON_POSITIVE:
                                    // Uses the pending field, which holds the same code as the
                                    // parameter stored above.
                                    ActivityCompat.requestPermissions(Audio230347.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else
        {
            // The same 1, 2 and 3 mapping to ringtone, notification and alarm types as in
            // onRequestPermissionsResult.
            switch (requestCode)
            {
                case 1:
                    setAudioAs(position, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(position, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(position, android.media.RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
	}

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // The group id of each entry names the action and the item id carries the row position,
        // which onContextItemSelected reads back. Rows outside the playlist get no menu.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, com.torlavo.kpopringtones.notificationskpopmobile.R.string.audio_context_menu_track_info);
                } else
                    menu.setHeaderTitle(com.torlavo.kpopringtones.notificationskpopmobile.R.string.audio_context_menu_title);
                // The ringtone entry is offered only on devices with phone hardware; setAudioAs
                // checks this again.
                if (ringtoneEnabled && hasPhone())
                    menu.add(1, position, 0, com.torlavo.kpopringtones.notificationskpopmobile.R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(2, position, 0, com.torlavo.kpopringtones.notificationskpopmobile.R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(3, position, 0, com.torlavo.kpopringtones.notificationskpopmobile.R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(4, position, 0, com.torlavo.kpopringtones.notificationskpopmobile.R.string.audio_context_menu_share);
            }
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// The item id is the row position set when the menu was built.
		if (itemId != -1)
		{
			switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneEnabled)
                    {
                        // The write-settings grant is requested before the storage permission. If
                        // settings can already be written, the flow goes straight to the storage
                        // check.
                        if (!canWriteSettings())
                            requestWriteSettingsPermission(1, itemId);
                        else
                            requestStoragePermission(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (!canWriteSettings())
                            requestWriteSettingsPermission(2, itemId);
                        else
                            requestStoragePermission(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (!canWriteSettings())
                            requestWriteSettingsPermission(3, itemId);
                        else
                            requestStoragePermission(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled)
                    {
                        // Shares the text built by getNowPlayingText for the pressed row, or an
                        // error toast when the row or the playlist is missing.
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0)
                                    text = getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.listening_to, AppColors.getLabel(this, defaultColor));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else
                            {
                                Toast.makeText(this, com.torlavo.kpopringtones.notificationskpopmobile.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this, com.torlavo.kpopringtones.notificationskpopmobile.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem itemDetails = playlist.getItem(itemId);
                        if (itemDetails != null) {
                            // Records the row and shows dialog 3. Its onPrepareDialog reads
                            // trackInfoItem and starts the matching background fetch.
                            itemDetails.type.isLive();
                            trackInfoItem = itemDetails;
                            showDialog(3);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only cacheable items that are not live streams can be downloaded.
                        // Without a bound cache service the request goes to AudioCacheService as
                        // an intent, here with autoplay off.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                return true;
                            } else {
                                Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                // Same as the download case above, but with autoplay on, passed as
                                // the third argument or as the AUTOPLAY extra.
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Cancelling needs the bound cache service; no intent fallback is used
                            // here.
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop apply only when the pressed row is the current track of
                        // the playlist the service is playing. Autoplay is turned off first.
                        boolean getTrackState = playlist.matches(audioService.getPlaylist());
                        if (getTrackState)
                        {
                            getTrackState = playlist.isCurrentIndex(itemId);
                            if (getTrackState)
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent playTrackIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(playTrackIntent);
                                return true;
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean getTrackState = playlist.matches(audioService.getPlaylist());
                        if (getTrackState)
                        {
                            getTrackState = playlist.isCurrentIndex(itemId);
                            if (getTrackState)
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent stopTrackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopTrackIntent);
                                return true;
                            }
                        }
                    }
                    break;
				case 18:
					if (audioService != null && playlist != null)
					{
                        boolean playlistUpdated = false;
						// The current track is rewound in the service, and the cache entry's
						// version is reset to 0 whenever the cache is bound. The list is redrawn
						// only when one of these happened.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setItemVersion(playlist.getUri(itemId), 0);
							playlistUpdated = true;
						} else if (cacheService != null)
						{
							cacheService.setItemVersion(playlist.getUri(itemId), 0);
							playlistUpdated = true;
						}
						if (playlistUpdated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
                            // Deletes the cached copy through the bound service, or through a
                            // DELETE intent to AudioCacheService when it is not bound.
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            } else
                            {
                                Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Both groups play the pressed row, like a plain tap on it.
                    playTrack(itemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
			// Every case that breaks out of the switch still reports the selection as handled.
			return true;
		}
		return super.onContextItemSelected(item);
	}

    private void setAudioAs(int position, int audioType)
	{
		// Checked in order: external storage must be mounted, a playlist must exist, the row must
		// be valid, the item must not be live, and a ringtone needs a phone. Each failure shows a
		// toast and stops.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			String message = getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.unable_to_set_no_external_storage, getTypeLabel(audioType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (audioItem != null)
			{
				if (audioItem.type.isLive())
				{
					String message = getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.unable_to_set_live_stream, getTypeLabel(audioType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}

                if (!hasPhone() && (audioType == android.media.RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, com.torlavo.kpopringtones.notificationskpopmobile.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

				// The actual work happens in SetRingtoneService, which gets the item, the playlist
				// folder and the RingtoneManager type; its results arrive as broadcasts to
				// SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", audioType);
				startService(intent);
			} else Toast.makeText(this, com.torlavo.kpopringtones.notificationskpopmobile.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else Toast.makeText(this, com.torlavo.kpopringtones.notificationskpopmobile.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	private String getTypeLabel(int audioType)
	{
		int labelId;
		// Maps the three RingtoneManager types to their labels. Any other value throws, and every
		// caller in this class passes one of these three.
		switch (audioType)
		{
		case android.media.RingtoneManager.TYPE_RINGTONE:
			labelId = com.torlavo.kpopringtones.notificationskpopmobile.R.string.ringtone;
			break;
		case android.media.RingtoneManager.TYPE_NOTIFICATION:
			labelId = com.torlavo.kpopringtones.notificationskpopmobile.R.string.notification_sound;
			break;
		case android.media.RingtoneManager.TYPE_ALARM:
			labelId = com.torlavo.kpopringtones.notificationskpopmobile.R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + audioType);
		}
		return getString(labelId);
	}

	private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created the first time with this activity as its context and both
            // listeners; after that only its playlist is swapped.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.torlavo.kpopringtones.notificationskpopmobile.R.layout.audio_list_row_audio230347));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the first fully visible row saved by savePreferences, defaulting to 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        // On a fresh launch only, once both the playlist and the service are available, the first
        // track starts automatically, and the pending flag is consumed so this happens at most
        // once.
        if (pendingRefresh && playlist != null && audioService != null) {
            boolean getTrackState = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !getTrackState)) {
                //  The playlist is stopped or is paused on something else
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

	//  Hands the activity's playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// With no bound service or no new playlist, nothing happens.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// Runs when the service holds some list other than the activity's old playlist. If
				// it does not match the new one either, the service keeps its own list and this
				// method returns without handing anything over.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the item really
					// playing. Otherwise the item is searched in the new list by identity, then by
					// uri. Example: the service plays X, and X is at index 6 of the new list, so
					// index 6 becomes current.
					if (servicePlaylistIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							servicePlaylistIndex = newPlaylist.indexOf(current);
							if (servicePlaylistIndex == -1)
								servicePlaylistIndex = newPlaylist.indexOfUri(current.uri);
						} else servicePlaylistIndex = -1;
					}
					if (newPlaylist.isValidIndex(servicePlaylistIndex))
						newPlaylist.setCurrentIndex(servicePlaylistIndex);
				}
				// The new playlist takes the service's playback state, so the adapter and later
				// saves see what is really playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service has no playlist yet; startIndex is reset with every
			// handover.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		// The item comes from the adapter rather than the playlist, so this needs refreshList to
		// have set an adapter. Without an item or a bound service, only the cursor moves.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", position);
			startService(startIntent);
			// Clears the cached title view, so refreshPlaybackUi takes the service's now-playing
			// text for the new track.
			titleView = null;
			if (!serviceConnected)
			{
				serviceBinding = true;
				// Binds with the same play intent when no connection exists yet; the UI then
				// updates in onServiceConnected.
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				refreshPlaybackUi();
			}
		}
	}

	private boolean isCachedFileAvailable(String uri)
	{
		// True only when the cache service is bound, the uri is not empty and the cache file
		// exists on disk.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Reconciles cache entries with the playlist and the current playback on a worker thread. It
	 * reads everything through its activity field, which must refer to the owning activity before
	 * execute. It returns whether anything changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio230347 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if(activity.playlist != null && activity.cacheService != null)
			{
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// For another playlist, items are compared with AudioItem.empty() instead of
					// the service's current item, and isSamePlaylist blocks the current-track
					// update below.
					AudioItem currentAudioItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// The loop checks isCancelled on every step, so cancel(true) in onStop ends
					// the scan early.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if(item == null)
							continue;

						String uri = item.uri;
						boolean isCurrent = item.matches(currentAudioItem);
						if(activity.cacheService.contains(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// A flagged entry loses its flag when caching is off or its file is
							// missing.
							if(cacheItem.flagged && !(cacheEnabled && activity.isCachedFileAvailable(uri)))
							{
								activity.cacheService.setFlag(uri, false);
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries start downloading when auto-download is on, but only
							// for cacheable items that are not live.
							if(autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								//	Start the download
								if(item.isCacheable() && !item.type.isLive())
									activity.cacheService.download(item.uri, false, false);
							} else
							if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrent))
							{
								//	The track is no longer playing
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track's entry takes STREAMING or PLAYING while the service
						// plays, and PAUSED while it is paused; a stopped service leaves it
						// unchanged.
						if(isSamePlaylist && isCurrent)
						{
							//	Make the cache item reflect the current playback state
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else
							if(activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else
				{
					// With no bound player, only the flag rule above is applied.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						if(activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).flagged && !(cacheEnabled && activity.isCachedFileAvailable(uri)))
						{
							activity.cacheService.setFlag(uri, false);
							changed = true;
						}
					}
				}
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
			Boolean changed = (Boolean)result;
			// The result is the Boolean from doInBackground, and nothing is redrawn once the task
			// is cancelled.
			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Scroll offset of the track info dialog, saved on recreation and applied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
    private int rotation = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Uri of a stream whose details should not be fetched again; it is kept in instance state.
     * volatile makes writes visible to other threads.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * Set when the spinner is asked for before the menu exists; onCreateOptionsMenu starts it once
     * refreshItem is available.
     */
    private boolean startProgressWhenActionReady;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is the project's ServiceBinder, whose serviceRef yields the service
            // instance. The cache is then asked to save under this activity's file name.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
            cacheService.requestSave("Audio230347_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Also drops the load task, since it belonged to the lost connection.
            cacheLoadTask = null;
        }
    };

    /**
     * With an empty service, the service is given this playlist. When the service holds this same
     * playlist, its copy is adopted so the position and shuffle order match what is playing.
     * Otherwise the service's playlist is left alone. On a fresh launch, track 0 starts once
     * connected if the service is stopped or paused on something else, and the pending flag is
     * consumed.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // As soon as the service is reachable, the seek bar, buttons and blink state are
            // brought in line with its current state.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceConnected = true;
            refreshPlaybackUi();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    //  The service has no playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
					audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist))
                {
                    //  Use the service's copy of this playlist
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the service's copy so rows show that copy's
                    // position and order.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                if (pendingRefresh)
                {
                    boolean getTrackState = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !getTrackState))
                        playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Indicators are redrawn from preferences after every connection.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceConnected = false;
        }
    };

    private Toast toast = null;
    private int swatchColor;
    /**
     * True only on a fresh launch without saved state; the first of refreshList or
     * onServiceConnected to have both a playlist and a service consumes it.
     */
    private boolean pendingRefresh;
	/**
	 * -1 means not yet loaded; onCreate fills it from AppColors for the share fallback label.
	 */
	int defaultColor = -1;

    @Override
    protected void setContentView()
    {
        setContentView(com.torlavo.kpopringtones.notificationskpopmobile.R.layout.audio_main);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(com.torlavo.kpopringtones.notificationskpopmobile.R.string.Audio230347_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(com.torlavo.kpopringtones.notificationskpopmobile.R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View retView = musicControls.inflate();
            if (retView == null)
                musicControls.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.recycler);
        // Row size changes do not resize the list, so the RecyclerView can skip relayout of
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(defaultColor == -1)
            defaultColor = AppColors.getDefaultColor(this);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores the dialog and title state saved by onSaveInstanceState; the keys must
            // match those used there.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored item means a track info fetch was running, so loading below uses a zero
            // max age.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingTrackInfo = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = (savedInstanceState == null);

		// When the manager is idle, an expandable playlist is loaded from file, with a one-day max
		// age (86400000 ms) normally and 0 while track info is shown or being fetched. A fixed
		// playlist is built straight from the resource arrays.
		if (!Audio230347_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
											com.torlavo.kpopringtones.notificationskpopmobile.R.array.Audio230347_track_types,
											com.torlavo.kpopringtones.notificationskpopmobile.R.array.Audio230347_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			} else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio230347/playlist_712534_617121_230347";
				expander = expander.fromResources(this,
									  com.torlavo.kpopringtones.notificationskpopmobile.R.array.Audio230347_track_files,
									  com.torlavo.kpopringtones.notificationskpopmobile.R.array.Audio230347_track_titles,
									  com.torlavo.kpopringtones.notificationskpopmobile.R.array.Audio230347_track_descriptions,
									  com.torlavo.kpopringtones.notificationskpopmobile.R.array.Audio230347_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else
		{
			// While the manager is busy, the result comes later through the receiver registered in
			// onStart; only the flags are set now, and only on a fresh launch, since saved state
			// already holds them otherwise.
			if (savedInstanceState == null)
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
																	com.torlavo.kpopringtones.notificationskpopmobile.R.array.Audio230347_track_types,
																	com.torlavo.kpopringtones.notificationskpopmobile.R.array.Audio230347_track_files);
			if (Audio230347_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Hardware volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(android.content.Context.WINDOW_SERVICE);
        if (wm != null)
        {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                // Display rotation recorded at creation; stays -1 when no display is available.
                rotation = display.getRotation();
            }
        }

		// -1 asks for colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while the dialog is showing;
        // otherwise the earlier value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds to the player only if no connection exists and none is pending; the START action
        // and player type 0 go with the bind intent.
        if (!serviceConnected && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // resets the field, so start and stop pairs never register twice.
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
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230347.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230347.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230347.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Runs at once with whatever service reference is left from earlier; onServiceConnected
        // refreshes again when binding completes.
        refreshPlaybackUi();
    }

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio230347_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		}

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		// Unbinds and resets both flags, so the next onStart binds again.
		if (serviceConnected)
		{
			unbindService(playerConnection);
			serviceConnected = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped and looked up again after restart.
		titleView = null;
		seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The blink timer and any running info fetch are stopped, so no callback touches the
        // finished activity.
        blinkTimer.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
		trackInfoItem = null;
		audioService = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
		// Saves the list position and the playlist state each time the activity leaves the
		// foreground.
		savePreferences();
		retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // After coming back, an expandable playlist is refreshed according to the manager's last
        // status: EXPANDED expands again and SAVED reloads with a one-day max age. Other statuses
        // change nothing.
        if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio230347_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
    }

    /**
     * Refresh action item; null until the menu is created, or when the menu has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Switches for the context menu and share actions; sharing is off both in the menu and in the
     * action bar, while ringtone, notification and alarm are on.
     */
    private boolean shareEnabled = false;
    private boolean shareInActionBar = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.torlavo.kpopringtones.notificationskpopmobile.R.menu.audio_list_options_menu, menu);
		// With sharing off the action bar, the share item is removed from the menu.
		if (shareInActionBar)
		{
			MenuItem shareItem = menu.findItem(com.torlavo.kpopringtones.notificationskpopmobile.R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.torlavo.kpopringtones.notificationskpopmobile.R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(com.torlavo.kpopringtones.notificationskpopmobile.R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and a spinner deferred by
		// startRefreshProgress starts here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(com.torlavo.kpopringtones.notificationskpopmobile.R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(com.torlavo.kpopringtones.notificationskpopmobile.R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.Audio230347_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Cases that clear processed also pass the item to the base class, and false is returned
        // only when the base class does not handle it either.
        boolean processed = true;
        switch (item.getItemId())
        {
            case com.torlavo.kpopringtones.notificationskpopmobile.R.id.refresh:
            {
                savePreferences();
                // Saves the list position first, then asks the manager for a fresh expansion with
                // its spinner.
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            case com.torlavo.kpopringtones.notificationskpopmobile.R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case com.torlavo.kpopringtones.notificationskpopmobile.R.id.goto_current_track:
				Toast.makeText(this, com.torlavo.kpopringtones.notificationskpopmobile.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case com.torlavo.kpopringtones.notificationskpopmobile.R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, null);
                    // The shuffle mode is stored here, yet the base class still receives the item.
                    processed = false;
                }
                break;
            case com.torlavo.kpopringtones.notificationskpopmobile.R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, null);
                    processed = false;
                }
                break;
            case com.torlavo.kpopringtones.notificationskpopmobile.R.id.repeat_mode_off:
                // Repeat choices apply only when a playlist exists; otherwise the item goes to the
                // base class.
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else
                    processed = false;
                break;
            case com.torlavo.kpopringtones.notificationskpopmobile.R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else
                    processed = false;
                break;
            case com.torlavo.kpopringtones.notificationskpopmobile.R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else
                    processed = false;
                break;
			case com.torlavo.kpopringtones.notificationskpopmobile.R.id.share:
				{
					String nowPlayingText = "";
					// A prepared service supplies the text: its now-playing title unless it is
					// empty or no_track, plus the item's uri if it has one. Without a prepared
					// service the current playlist item is used, and the app label is the last
					// fallback.
					if(audioService != null && audioService.isPrepared())
					{
						String audioTitle = audioService.getNowPlayingText();
						if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.no_track)))
							nowPlayingText = getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.listening_to, audioTitle);
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null && audioItem.hasUrl())
						{
							nowPlayingText = (nowPlayingText.length() > 0 ? nowPlayingText + " " : nowPlayingText);
							nowPlayingText += audioItem.uri;
						}
					} else if(playlist != null && playlist.getCurrentIndex() != -1)
					{
						nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
					}
					if(nowPlayingText.length() == 0)
						nowPlayingText = getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.listening_to, AppColors.getLabel(this, defaultColor));
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					startActivity(shareIntent);
				}
				break;
			default:
				processed = false;
				break;
		}
		if (!processed)
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 3:
			{
				// Dialog 3 is the indeterminate progress shown while track details load.
				// Cancelling it stops the running task and discards the dialog, so it is built
				// fresh next time.
				final ProgressDialog dialog2 = new ProgressDialog(this);
				dialog2.setMessage(getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.getting_track_info));
				dialog2.setIndeterminate(true);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					};
				dialog2.setOnCancelListener(cancelListener);
				return dialog2;
			}
            case 2:
            {
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(com.torlavo.kpopringtones.notificationskpopmobile.R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder bob = new android.support.v7.app.AlertDialog.Builder(this);
                bob.setView(trackInfoView);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both OK and cancel clear showingTrackInfo, so the dialog is not restored
                        // after recreation.
                        showingTrackInfo = false;
                    }
                };
                bob.setPositiveButton(android.R.string.ok, okListener);
                DialogInterface.OnCancelListener dismissListener = new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    };
                bob.setOnCancelListener(dismissListener);
                return bob.create();
            }
            default:
                return super.onCreateDialog(id);
        }
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Each section shows its heading, divider and text only when its field is non-empty
			// and hides all three otherwise; a missing title falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView view = (TextView) trackInfoView.findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.title_text);
				if (view != null)
					view.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.track_has_no_title));

				View heading = trackInfoView.findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.artist_heading);
				View horizLine = trackInfoView.findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (horizLine != null)
						horizLine.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (horizLine != null)
						horizLine.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.album_heading);
				horizLine = trackInfoView.findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.album_line);
				text = (TextView) trackInfoView.findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (horizLine != null)
						horizLine.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (horizLine != null)
						horizLine.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.year_heading);
				horizLine = trackInfoView.findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.year_line);
				text = (TextView) trackInfoView.findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.year_text);
				if (trackYear != null && trackYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (horizLine != null)
						horizLine.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackYear);
						text.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (horizLine != null)
						horizLine.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.shoutcast_heading);
				horizLine = trackInfoView.findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (horizLine != null)
						horizLine.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (horizLine != null)
						horizLine.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.description_heading);
				horizLine = trackInfoView.findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.description_line);
				text = (TextView) trackInfoView.findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (horizLine != null)
						horizLine.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.scrollview);
						// Scrolling is posted so it runs after the new text is laid out; an
						// immediate scroll would be applied to the old content height.
						if (scrollView != null)
							scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
					}
				} else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (horizLine != null)
						horizLine.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
		} else
        if (id == 3)
        {
            // Dialog 3 starts the fetch that matches the item type; every path ends in
            // showTrackInfo or in removing the dialog.
            AudioItem item = trackInfoItem;
            if (item != null) 
			{
                if (item.type.isLive()) {
                    // Ice cast track
                    final AudioItem thisItem = item;
                    // Live streams are fetched with StreamMetadataTask, unless the uri equals
                    // lastBadHtml, in which case the dialog shows at once with empty info.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 data)
                            {
                                showTrackInfo(thisItem, data);
							}
						};
						StreamMetadataTask task = new StreamMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]
							{thisItem.uri});
					} else
					{
						showTrackInfo(thisItem, TrackInfo2.empty());
					}
				} else
				{
					//  Asset or remote file
					final AudioItem thisItem = item;
					trackInfoItem = item;
					final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(TrackInfo2 data)
						{
							showTrackInfo(thisItem, data);
                        }
                    };
					if (item.isAsset())
					{
						//  Asset
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String filename = thisItem.uri;
							String folderName = playlist != null ? playlist.folder : null;
							// Assets are opened relative to the playlist folder. For example,
							// folder "f" and uri "a.mp3" open "f/a.mp3"; with no folder the uri is
							// used as it is.
							if(folderName != null && !"".equals(folderName))
								filename = folderName + "/" + filename;
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException e)
						{
							// If the asset cannot be opened, the fetch state is cleared and the
							// progress dialog is removed through the handler.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
						}
					} else
					{
						//  Remote file
						FileInfoTask task = new FileInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]
							{thisItem.uri});
					}
				}
            } else
            {
                // With no item to describe, the progress dialog is removed again through the
                // handler.
                if (handler != null)
                    handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
                            }
                        });
            }
        }
	}

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.contentAdLayout));
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder bob = new android.support.v7.app.AlertDialog.Builder(this);
        bob.setMessage(message);
        bob.setPositiveButton(android.R.string.ok, listener);
        // One listener serves both buttons, so it must tell them apart by the which argument, as
        // both permission dialogs do.
        bob.setNegativeButton(android.R.string.cancel, listener);
        bob.setOnCancelListener(cancelListener);
        bob.create().show();
    }

	private void loadPlaylist(long maxAge)
	{
        // Asks the manager to load the JSON file, passing the maximum age in milliseconds. The
        // outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230347.PlaylistManager.action.LOAD", null, this, Audio230347_PlaylistManager.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230347_playlist.json");
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
	}

	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230347.PlaylistManager.action.SAVE", null, this, Audio230347_PlaylistManager.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230347_playlist.json");
		// The manager saves whatever is its current playlist, so this activity's playlist is set
		// there before the service starts.
		Audio230347_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action))
			{
			}
		}

	}
}
