/*
 * Shows one playlist of audio tracks, plays them through a bound AudioService and lets the user
 * set a track as ringtone, notification or alarm sound, share it or view its details. The playlist
 * is built in one of two ways. It is built directly from resource arrays, or, when
 * Playlist.isExpandable says so, Audio230329_PlaylistManager loads or expands it and reports back
 * through PlaylistManagerReceiver broadcasts. onStart binds the player and cache services and
 * registers three receivers, and onStop undoes all of that. While they are bound, service
 * broadcasts drive the seek bar, the play/pause buttons and the blinking elapsed time. Shuffle and
 * repeat modes are stored in one shared-preferences file and read back by getShuffleMode and
 * getRepeatMode. Setting a sound first checks the system write-settings permission (request 50),
 * then the storage permission (request code equal to the menu type 1, 2 or 3), and then hands the
 * job to SetRingtoneService.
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

import com.torlavo.kpopringtones.notificationskpopmobile.AudioService.PlaybackState;
import com.torlavo.kpopringtones.notificationskpopmobile.CacheItem.CacheState;
import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.AdvanceReason;
import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.PlaylistSource;
import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.RepeatMode;
import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * PlaylistAdapter calls back into this activity for row taps (onItemClick) and for building each
 * row's context menu (onCreateContextMenu). The transport buttons share onClick.
 */
public class Audio230329 extends AndromoActivity
							implements View.OnClickListener,
									   PlaylistAdapter.ItemClickListener,
									   PlaylistAdapter.ContextMenuListener
{
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio230329_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new ParentChecker();
	
	private static boolean firstRun = true;
	
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so that
	 * onSaveInstanceState can store it. The receiver compares it with the no_track string to
	 * decide whether a stop should blank the title.
	 */
	private String statusText;
	
	/**
	 * True only when onCreate ran without saved state. Whichever of refreshList or
	 * onServiceConnected first has both a playlist and a bound service uses it to auto-start track
	 * 0, then clears it.
	 */
	private boolean startupPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retained;
	/**
	 * Chooses between building the playlist from resources and having the playlist manager load or
	 * expand it. It also decides whether onRestart reloads the list and whether onStop saves it to
	 * file. It is restored from saved state when the manager is busy during a recreate.
	 */
	private boolean playlistExpandable;
	
	/**
	 * The refresh action item. It is null before the menu exists and when needRefreshAction is
	 * false, so showRefreshing and hideRefreshing check it first.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh that started before the menu was created, so onCreateOptionsMenu can
	 * expand the progress view once refreshItem exists.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LoadTask loadTask;
	
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Set by cacheConnection and read by many paths that fall back to sending intents to
	 * AudioCacheService when it is still null.
	 */
	private AudioCacheService audioCacheService;
	
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * themeColor -1 means unset; onCreate replaces it with AppColors.getDefaultColor. The text and
	 * icon colours start as white with alpha 0xDF until applyColors computes theme colours.
	 */
	private int toolbarColor;
	int themeColor = -1;
	private int textColor = 0xDFFFFFFF, iconColor = 0xDFFFFFFF;
	/**
	 * The sound request waiting on a permission result, with -1 meaning none. The type is the
	 * context-menu group (1 ringtone, 2 notification, 3 alarm), and it doubles as the permission
	 * request code.
	 */
	private int pendingType = -1, pendingPosition = -1;
	private SeekBar seekBar;
	private TextView titleView, totalTimeView, currentTimeView;
	private ImageButton playButton, pauseButton;
	/**
	 * A single Toast is reused, so quick repeated toggles replace the text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBinding stops onStart and playTrack from calling bindService again while a bind is in
	 * flight. onStop resets both flags after unbinding.
	 */
	private boolean serviceBound = false, serviceBinding = false;

	private boolean cacheBound;
	
	/**
	 * These flags decide which entries onCreateContextMenu adds and which cases
	 * onContextItemSelected acts on. shareInMenu puts the share action in the toolbar instead of
	 * removing it.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean shareInMenu = false;
	
	// Toggles the elapsed time view while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		public final void run()
		{
			// Each tick flips blinkOn, so the elapsed time alternates between visible and
			// invisible. The null check covers ticks before setCurrentTime has looked the view up.
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				blinkOn = !blinkOn;
			}
		}
	});
	private boolean blinkOn = false;
	
	/**
	 * Created on the thread that builds the activity. Task callbacks use it to post dialog changes
	 * back to that thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Stays -1 when the default display is unavailable.
	 */
	private int displayRotation = -1;
	
	/**
	 * On connect, reconciles the activity's playlist with the one the service already holds, then
	 * applies the first-launch autoplay and refreshes the mode indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes its service through serviceRef; this connection is only used with
			// AudioService, so the cast holds.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			
			// Refreshes the seek bar first so that position, duration and title reflect what the
			// service was already doing before any playlist hand-off.
			updateSeekBar();
			
			// A service that was paused before the activity bound resumes the blinking time
			// display.
			if (audioService.getPlaybackState() == PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}
			
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist audioPlaylist = audioService.getPlaylist();
					
					// When the service already has a non-empty list that matches ours, the
					// activity adopts the service's instance, so both share one current index and
					// playback state. A non-matching list is left alone, so a different playlist
					// keeps playing undisturbed.
					if ((audioPlaylist != null) &&
						(audioPlaylist.size() != 0))
					{
						if (playlist.matches(audioPlaylist))
						{
							playlist = audioPlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							
							if (adapter != null)
							{
								adapter.setPlaylist(audioPlaylist);
							}
						}
					}
					else
					{
						// The service has no usable list, so it receives the activity's playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					
					// On a fresh launch (no saved state) the first track starts as soon as the
					// service is bound, under the same stopped/paused rule as refreshList. The
					// flag is cleared so that rebinding later doesn't restart playback.
					if (startupPending)
					{
						boolean currentList = playlist.matches(audioService.getPlaylist());
						
						if (audioService.isStopped() || (audioService.isPaused() && !currentList))
						{
							playTrack(0);
						}
						
						startupPending = false;
					}
				}
			}
			
			// Both indicators are redrawn from the stored preferences, because the playlist
			// hand-off above may have swapped objects.
			setShuffleIndicatorMode(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		public final void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};
	
	/**
	 * When connected, the cache service is given the file name this screen uses with requestSave.
	 * Disconnecting clears cacheBound so that the next onStart binds again.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.requestSave("Audio230329_cache.dat");
		}
		
		public final void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			loadTask = null;
		}
	};
	
	/**
	 * Polls the playback position once a second and reschedules itself only while the service
	 * reports isPlaying, so pausing or stopping ends the loop. onStop nulls seekBar, which also
	 * stops it at the next tick. updateSeekBar starts it again.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
						
					// A position of -1 means the service has none, and the time label shows 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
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

	/**
	 * Negative positions are ignored; any other tapped row starts playing through playTrack.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0) return;
		
		playTrack(position);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry uses its group id as the action and its item id as the row position, which
	 * onContextItemSelected decodes. Rows with no playlist or an invalid index get no menu.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		Playlist theList = playlist;
		
		if ((theList == null) ||
		    (!theList.isValidIndex(position)))
		{
			return;
		}
		
		AudioItem item = theList.getItem(position);
		
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Group 6 is the track-info entry; it is only offered when the row has an item to
			// describe.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry is also hidden on devices whose phone type is NONE, matching the
		// check setRingtone repeats later.
		if ((ringtoneAllowed) && (isPhoneAvailable()))
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		
		if (notificationAllowed)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmAllowed)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareAllowed)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, redraws the indicator,
	 * stores the enum name under PLAYLIST_MODE and toasts when given text. Menu paths pass null
	 * and show no toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastString)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			
			// Shuffling happens when the mode is set, not during playback.
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist audioPlaylist = null;
		
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		
		// The service's list gets the mode too. It is reshuffled only when hasSameOrder says it no
		// longer matches the local list after the local shuffle, so a list both sides share is not
		// shuffled twice.
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
			
			boolean differentPlaylist = false;
			
			if (playlist != null)
			{
				differentPlaylist = !audioPlaylist.hasSameOrder(playlist);
			}
			else
			{
				differentPlaylist = true;
			}
			
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				if (differentPlaylist)
				{
					audioPlaylist.shuffle();
				}
			}
		}
		
		setShuffleIndicatorMode(shuffleMode);
		
		// commit writes synchronously, so a following getShuffleMode call already sees the new
		// value.
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		// The menu handlers pass null here, so only the toolbar toggle shows a toast.
		if ((toastString != null) && (toastString.length() > 0))
		{
			showToast(toastString);
		}
	}

	/**
	 * Sets the mode on the service and the local list, redraws the indicator and stores the enum
	 * name under REPEAT_MODE, which getRepeatMode reads back. The toast follows the same rule as
	 * setShuffleMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastString)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// The indicator reflects the requested mode even when neither the service nor a playlist
		// exists yet.
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if ((toastString != null) && (toastString.length() > 0))
		{
			showToast(toastString);
		}
	}

	/**
	 * All three known modes end at the shared setColorFilter below, so the final tint is iconColor
	 * for OFF and textColor for ONE_TRACK and ALL_TRACKS. The repeat-one icon is what tells
	 * ONE_TRACK apart from ALL_TRACKS.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		int indicatorColor;
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (repeatImage != null)
		{
			switch (repeatMode)
			{
			case OFF:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorColor = iconColor;
				break;
			case ONE_TRACK:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicatorColor = textColor;
				break;
			case ALL_TRACKS:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicatorColor = textColor;
				break;
			default:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL tints the shuffle icon with the inactive iconColor, and SHUFFLE keeps the current
	 * drawable and tints it with textColor.
	 */
	private void setShuffleIndicatorMode(ShuffleMode shuffleMode)
	{
		int indicatorColor;
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (shuffleImage != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorColor = iconColor;
				break;
			case SHUFFLE:
				indicatorColor = textColor;
				break;
			default:
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			
			shuffleImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Selects the row locally and, if the adapter has an item there and the service is connected,
	 * hands the playlist to the service and sends a play intent carrying TRACK_INDEX. With no
	 * service only the local selection moves. recyclerView must already exist, which onCreate
	 * ensures.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		// The item is looked up through the adapter, so the adapter must be showing this same
		// playlist for the position to line up.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(position);
		}
		
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", position);
				startService(i);
				
				// Clearing titleView makes the next updateSeekBar fetch the now-playing text,
				// because it only calls setTrackTitle when titleView is null.
				titleView = null;
					
				// Binding with the same intent also starts the service if needed. Once bound,
				// updateSeekBar refreshes the controls at once.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(i, playerConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Inflates the music controls, wires the buttons, restores dialog and status state, then gets
	 * the playlist in one of three ways: build it directly, request a load from the manager, or
	 * wait for a load already running. Colours and the ad banner are set up last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio230329_activity_title);
		
		// The stub must be inflated before the lookups below, because the transport buttons live
		// in the music_controls layout.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated view keeps the id from its own layout instead of taking the
			// stub's id.
			musicControlsStub.setInflatedId(View.NO_ID);
			
			if (musicControlsStub.inflate() == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
		// The checks against null let fields that are already set be reused; updateControls looks
		// the buttons up the same way.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		
		// recyclerView is dereferenced without null checks elsewhere, for example in playTrack, so
		// the layout must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// -1 marks the theme colour as not yet chosen.
		if (themeColor == -1)
		{
			themeColor = AppColors.getDefaultColor(this);
		}
		
		boolean gettingTrackInfo;
		
		// Restores the track-info dialog fields and the refresh state saved by
		// onSaveInstanceState. A saved pendingItem means a track-info lookup was running, which
		// counts as getting track info.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingItem != null)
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
		else
		{
			gettingTrackInfo = false;
		}
		
		// Only a fresh launch auto-plays; a recreated activity leaves playback as it was.
		startupPending = (savedInstanceState == null);
		
		// When the manager is not mid-load, an expandable playlist is requested from file and
		// arrives later by broadcast. Otherwise the list is built synchronously from the four
		// resource arrays and shown at once.
		if (!Audio230329_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio230329_track_types, R.array.Audio230329_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours, passed as MAX_AGE_MILLISECS. 0 is passed instead when
				// track info was showing or being fetched.
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
			}
			else
			{
				// The id and className identify this playlist; they are the same values
				// expandPlaylist uses, so lists built either way carry the same identity.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio230329/playlist_712534_617121_230329";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
						R.array.Audio230329_track_files,
						R.array.Audio230329_track_titles,
						R.array.Audio230329_track_descriptions,
						R.array.Audio230329_track_types);
				resourceBuilder.source = PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// A load is already running, for example across a rotation, so no new request is sent.
			// The receiver will deliver its result.
			if (savedInstanceState == null)
			{
				// On a fresh launch no saved state carries these flags, so they are recomputed
				// from the resource arrays.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio230329_track_types, R.array.Audio230329_track_files);
			}
			
			// An expansion still in progress shows the refresh progress, or defers it until the
			// menu exists.
			if (Audio230329_PlaylistManager.isExpanding(this))
			{
				showRefreshing();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}
		
		// -1 tells applyColors to take the text colour from the toolbar theme.
		applyColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops the blinking, cancels any running track-info task and drops the pending item and
	 * service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		blinkTimer.stop();
		
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingItem = null;
		audioService = null;
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray	(R.array.activity_000_classes);
	}
	
	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	/**
	 * Evaluates to "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Inflates the options menu, keeps or removes the share and refresh actions, and picks up a
	 * refresh progress that started before the menu existed.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When share stays in the menu it is promoted to an always-visible action with the share
		// icon.
		if (shareInMenu)
		{
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// Keeping a reference to the refresh item lets showRefreshing and hideRefreshing expand or
		// collapse its action view later.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady)
			{
				showRefreshing();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	/**
	 * Runs before each display of the menu, so the checked radio items always match the stored
	 * shuffle and repeat modes.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		
		if (shuffleModeItem != null)
		{
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			
			if (shuffleModeMenu != null)
			{
				// Any stored mode other than SEQUENTIAL checks the shuffle-on item.
				int id = (getShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleModeMenu.findItem(id);
				
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}
		
		MenuItem playlistModeItem = menu.findItem(R.id.repeat_mode);
		
		if (playlistModeItem != null)
		{
			SubMenu playlistModeMenu = playlistModeItem.getSubMenu();
			
			if (playlistModeMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				
				switch (repeatMode)
				{
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				
				MenuItem playlistItem = playlistModeMenu.findItem(id);
				
				if (playlistItem != null)
				{
					playlistItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	};

	/**
	 * Repeat entries act only when a playlist exists. Shuffle entries set handled to false, so
	 * they also reach super.onOptionsItemSelected after being applied. Unknown ids go to the
	 * superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();
		boolean handled = false;
		RepeatMode repeatMode;
		ShuffleMode shuffleMode;
		
		
		switch (id)
		{
		default:
			handled = false;
			break;
		// Shows the no_current_track toast whatever the playback state.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Without a playlist these cases leave handled false and fall through to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				repeatMode = RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				repeatMode = RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				repeatMode = RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			handled = false;
			break;
		// Saves the scroll position and current track before asking the manager to expand the
		// playlist again.
		case R.id.refresh:
			savePreferences();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// Builds the share text from the service when its track is prepared, otherwise from the
		// local playlist's current item, and finally from the app label. It then opens a
		// plain-text ACTION_SEND.
		case R.id.share:
			{
				String shareString = "";
				
				// The prepared-service text is listening_to with the now-playing title (unless it
				// is the no_track text), then a space and the URI when the item has a URL.
				if ((audioService != null) && (audioService.isPrepared()))
				{
					String trackTitle = audioService.getNowPlayingText();
						
					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
					{
						shareString = getString(R.string.listening_to, trackTitle);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
						
					if (currentItem != null)
					{
						if (currentItem.hasUrl())
						{
							if (shareString.length() > 0)
							{
								shareString += " ";
							}
								
							shareString += currentItem.uri;
						}
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// The local playlist is used only when it has a current index other than -1.
					shareString = getListeningText(playlist.getCurrentItem());
				}
				
				// An empty result, such as no title and no URL, falls back to the label AppColors
				// gives for themeColor.
				if (shareString.length() == 0)
				{
					shareString = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
				}
				
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
				startActivity(shareIntent);
			}
			
			handled = true;
			break;
		// The stop request goes to the service as an intent, like the other transport actions.
		case R.id.stop:
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			
			handled = true;
			break;
		}
		
		// Any item this method did not mark as handled goes to the superclass, which decides the
		// result.
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
		}
		else
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * A status of -1 means no toolbar colour is available, so the controls background is left
	 * unchanged.
	 */
	protected void onToolbarSwatchReady(int status, int swatch)
	{
		if (status != -1)
		{
			toolbarColor = status;
			
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		// A swatch of -1 makes applyColors fall back to the toolbar theme text colour.
		applyColors(swatch);
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds this activity's playlist.
	 */
	private void updateControls(boolean playing)
	{
		// A service playing some other playlist still shows the play button here.
		boolean mediaPlaying = (playing && isPlayingCurrentPlaylist());
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (mediaPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (mediaPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Dispatches on the tapped view's id. Play, pause and stop become intents to the service.
	 * Previous and next move playback when the service holds this playlist and otherwise move only
	 * the local selection. The indicators toggle shuffle or cycle the repeat mode.
	 */
	public void onClick(View theView)
	{
		if (theView == null) return;
		
		final int id = theView.getId();
		
		// Play hands the playlist to the service and resumes at the local current index, or 0 when
		// there is no playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int position = 0;
				
				// The local current index decides which track plays, so a row chosen with
				// prev/next while idle is what starts.
				if (playlist != null)
				{
					position = playlist.getCurrentIndex();
				}
				
				i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", position);
				i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
				startService(i);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.prev)
		{
			// isPlayingCurrentPlaylist returns true only with a non-null audioService, so the
			// dereference here is guarded.
			if (isPlayingCurrentPlaylist())
			{
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			}
			else
			{
				// With nothing of ours in the service, prev/next only move the selection and
				// redraw the rows; nothing starts playing.
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The toggle compares against SEQUENTIAL, so any other stored mode switches back to
			// sequential.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Tapping cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
			// for each step.
			RepeatMode repeatMode = getRepeatMode();
			
			switch (repeatMode)
			{
			case OFF:
				repeatMode = RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = RepeatMode.OFF;
				setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
				break;
			}
		}
	}
	
	/**
	 * Attaches or updates the adapter, scrolls to the row position saved by savePreferences, then
	 * performs the first-launch autoplay if the service is already bound.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;
		
		// The adapter is created once; later calls swap in the new playlist so the RecyclerView
		// keeps its adapter.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio230329));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// These activity-private preferences, holding the list position and current track, are
		// separate from the getPrefs file that holds the modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// A stopped service, or a paused one holding a different playlist, starts track 0. A
		// service that is playing, or paused on this list, is left alone.
		if (startupPending)
		{
			if (playlist != null)
			{
				if (audioService != null)
				{
					boolean currentList = playlist.matches(audioService.getPlaylist());
					
					if (audioService.isStopped())
					{
						playTrack(0);
					}
					else if (audioService.isPaused())
					{
						if (!currentList)
						{
							playTrack(0);
						}
					}
					
					// The flag is cleared only when the service was bound, so onServiceConnected
					// handles the startup case otherwise.
					startupPending = false;
				}
			}
		}
	}
	
	/**
	 * True whenever the service's playlist matches the local one, whatever the playback state; it
	 * does not test whether audio is actually playing.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		if (audioService != null)
		{
			if (playlist != null)
			{
				if (playlist.matches(audioService.getPlaylist()))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Null or empty strings show nothing.
	 */
	private void showToast(String toastString)
	{
		if ((toastString != null) && (toastString.length() > 0))
		{
			// The toast is created lazily with empty text and reused afterwards.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(toastString);
				toast.show();
			}
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument. The cancel
	 * listener handles back-press or an outside tap.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Saving on every pause keeps the scroll position for refreshList even if the process is later
	 * killed.
	 */
	protected void onPause()
	{
		super.onPause();
		
		savePreferences();
		retained = false;
	}
	
	/**
	 * Stores the first fully visible row, plus the playlist's playback state name and current
	 * index. Nothing is written before the layout manager exists.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example an empty list, and is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					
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

	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * A fixed named file, so the shuffle and repeat modes are shared by every activity that opens
	 * the same name.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Reads the stored name, defaulting to OFF, and converts it with valueOf. Values written by
	 * setRepeatMode round-trip because they come from name(). The playlist, service and OFF
	 * fallbacks apply only when no preferences object is returned.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			// valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
			// name.
			String repeatString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatString);
		}
		
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					repeatMode = audioService.getRepeatMode();
				}
				else
				{
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Same scheme as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			String shuffleString = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(shuffleString);
		}
		
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					shuffleMode = audioService.getShuffleMode();
				}
				else
				{
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		
		return shuffleMode;
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Saves the pending lookup item, the track-info texts, the dialog state and the refresh flags
	 * that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The dialog's scroll offset is captured only while it is showing. Otherwise the last
		// known trackInfoScrollY stays as it was and is not written.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null)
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * For expandable playlists, re-expands when the manager's stored status is EXPANDED and
	 * reloads with a 24-hour maximum age when it is SAVED. Other statuses do nothing.
	 */
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio230329_PlaylistManager.getStoredStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Binds to the player and cache services, registers the three receivers, then refreshes the
	 * seek bar. Each step is guarded so repeated calls do not bind or register twice.
	 */
	protected void onStart()
	{
		super.onStart();
		
		// The player type is re-read on each start, so changes made on another screen apply.
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound)
		{
			if (!serviceBinding)
			{
				serviceBinding = true;
			
				// The player is bound with its START action; playerConnection performs the
				// playlist hand-off when the connection arrives.
				Intent playerIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
				playerIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
				bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
			}
		}
		
		// cacheBound is set only inside cacheConnection, so it stays false until the connection is
		// made.
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		
		// The receivers are created and registered only when their field is null; onStop
		// unregisters them and nulls the fields, so the two calls stay paired.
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
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Uses the service connection if it is still live; otherwise it only disables the seek bar
		// until onServiceConnected calls it again.
		updateSeekBar();
	}
	
	/**
	 * Marks that a configuration-change retention is under way; onPause clears the flag.
	 */
	public Object onRetainCustomNonConfigurationInstance()
	{
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves an expandable playlist unless the manager is still loading it, cancels the cache sync,
	 * unbinds both services, unregisters the receivers and drops view references.
	 */
	protected void onStop()
	{
		super.onStop();
		
		// The save is skipped while the manager is still loading, so the file is not written
		// before the loaded list has arrived.
		if (playlistExpandable)
		{
			if (!Audio230329_PlaylistManager.isLoading(this))
			{
				savePlaylistToFile();
			}
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Clearing serviceBinding together with serviceBound lets the next onStart bind again.
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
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
		
		// Nulling seekBar also ends the progressRunnable loop, and nulling titleView makes the
		// next seek-bar refresh fetch the title again.
		titleView = null;
		seekBar = null;
		
		// Collapses the refresh progress and clears startProgressWhenReady.
		hideRefreshing();
	}

	/**
	 * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
	 * the permission is now granted, the stored request moves on to the storage-permission step;
	 * otherwise it is discarded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The superclass still receives every result, including this one.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingType != -1) && (pendingPosition != -1))
				{
					requestStoragePermission(pendingType, pendingPosition);
				}
			}
			else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1, 2 and 3 are the pending type passed by requestStoragePermission. A grant
	 * sets the row at pendingPosition as a ringtone, notification or alarm sound respectively.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// The pending request is cleared after any result, including denials and codes handled by
		// the superclass.
		pendingType = -1;
		pendingPosition = -1;
	}
    
	/**
	 * Receives the player service's broadcasts; every action is ignored unless the service's
	 * playlist matches this activity's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// This also covers the unbound case, because isPlayingCurrentPlaylist is false without
			// a service.
			if (!isPlayingCurrentPlaylist()) return;
			
			if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
				intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
				
				// valueOf expects the STATE extra to be the exact name of a PlaybackState
				// constant.
				PlaybackState playbackState = PlaybackState.valueOf(state);
				
				switch (playbackState)
				{
				// Preparing shows the new title, switches to the pause button and resets the time
				// to 0:00, with the blinking stopped and the label forced visible.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					updateControls(true);
					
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
					
					break;
				case Playing:
					updateSeekBar();
					updateControls(true);
					
					if (blinkTimer != null)
					{
						if (currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					
					break;
				case Paused:
					updateControls(false);
					
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
					
					break;
				// Stopped may arrive before any seek-bar refresh, so the view is looked up here if
				// needed.
				case Stopped:
					if (seekBar == null)
					{
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
				
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					
					setCurrentTime("0:00");
					updateControls(false);
					
					if (blinkTimer != null)
					{
						if (currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					
					// A stop blanks the title unless it is already the no_track text, which stays
					// visible.
					if (statusText != null)
					{
						if (!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					
					break;
				}
			
				// After every state change the rows are redrawn so the adapter can reflect the new
				// state.
				if (recyclerView.getAdapter() != null)
				{
					recyclerView.getAdapter().notifyDataSetChanged();
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped until updateSeekBar has found the seek bar.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing text shows no_track. A non-empty text becomes the title,
				// except while the service is stopped and the current title is not no_track, when
				// the title is blanked instead.
				final String nowPlayingText = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
				String title = null;
				
				if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
				{
					title = nowPlayingText;
					
					// For example, a stopped service showing "Song A" that reports "Song B" ends
					// with an empty title. If it showed no_track, "Song B" is displayed.
					if (audioService != null)
					{
						if (audioService.getPlaybackState() == PlaybackState.Stopped)
						{
							if (statusText != null)
							{
								if (!statusText.equals(getString(R.string.no_track)))
								{
									title = "";
								}
							}
						}
					}
				}
				else
				{
					title = getString(R.string.no_track);
				}
				
				setTrackTitle(title);
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action))
			{
				// The error message replaces the track title; an error without a message changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
				
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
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

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist,
	 * apply the stored modes, sync it with the service and redraw. NOT_LOADED starts an expansion,
	 * and an expansion error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or its playlist matches the old local one, and false when no service is
				// bound, so the later audioService dereference is guarded.
				boolean isCurrentPlaylist = true;
				
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null)
					{
						isCurrentPlaylist = true;
					}
					else if (!audioService.getPlaylist().matches(playlist))
					{
						isCurrentPlaylist = false;
					}
				}
				else
				{
					isCurrentPlaylist = false;
				}
				
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				// The manager holds the loaded list in static state; a null result leaves the
				// current playlist in place.
				Playlist localPlaylist = Audio230329_PlaylistManager.getCurrentPlaylist();
					
				if (localPlaylist != null)
				{
					playlist = localPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncWithService(playlist);
					
					refreshList();
					setShuffleIndicatorMode(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the adopted list back through the manager, since the modes have been
					// reapplied to it.
					savePlaylistToFile();
						
					// syncWithService has already handed the list over; this repeats the hand-off
					// when the service was on the old list or had none.
					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updateSeekBar();

					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							if (audioService.getPlaybackState() == PlaybackState.Paused)
							{
								if (blinkTimer != null)
								{
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing could be loaded from file, so the list is rebuilt by expansion, which
				// also saves it afterwards.
				expandPlaylist();
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrentPlaylist = true;
				
				if (audioService != null)
				{
					if (audioService.getPlaylist() == null)
					{
						isCurrentPlaylist = true;
					}
					else if (!audioService.getPlaylist().matches(playlist))
					{
						isCurrentPlaylist = false;
					}
				}
				else
				{
					isCurrentPlaylist = false;
				}
				
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist localPlaylist = Audio230329_PlaylistManager.getCurrentPlaylist();
					
				if (localPlaylist != null)
				{
					playlist = localPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncWithService(playlist);
				
					refreshList();
					setShuffleIndicatorMode(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
	            
					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
            
				// The progress is hidden even when the manager returned no playlist.
				hideRefreshing();
	        } 
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must be a PlaylistStatus constant name. Only ERROR_EXPANDING
				// changes the UI, because only expansion shows progress.
				String statusString = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
				
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch (status)
					{
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshing();
						break;
					}
				}
			}
		}
	}
	
	// Hands the given playlist to the service, keeping the service's current track selected in it
	private void syncWithService(Playlist newPlaylist)
	{
		// Does nothing without a service or a new list. When the service holds a list equal to the
		// current playlist field, only the playback state is copied. Callers assign playlist =
		// newPlaylist beforehand, so that comparison is against the new list.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			
			if (audioPlaylist != null)
			{
				Playlist.prepare();
				
				// A service list that matches neither returns early, leaving the service on its
				// own playlist.
				if (!audioPlaylist.isEqualTo(playlist))
				{
					if (!audioPlaylist.matches(newPlaylist))
					{
						return;
					}
					
					// The service's index is kept only if it still points at the item the service
					// is playing. Otherwise that item is looked up in the new list, first as an
					// item and then by URI. For example, a current item found at row 5 by indexOf
					// selects 5.
					int index = audioPlaylist.getCurrentIndex();
					
					if ((index == -1) || (!AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					
					// An index that is not valid in the new list, such as -1 when the item is
					// absent, leaves the new list's selection as it was.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The service's playback state is copied so that the adopted list reports the same
				// state as the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the cache
	 * service's path for that URI.
	 */
	private boolean isCachedFilePresent(String uri)
	{
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Sets textColor from the given colour, or from the toolbar theme's text colour when given -1.
	 * iconColor is derived as the theme's inactive variant of it. The transport controls and
	 * labels are tinted with textColor and the two mode indicators with iconColor.
	 */
	private void applyColors(int color)
	{
		// When the toolbar_theme attribute does not resolve, -1 leaves textColor as it was.
		if (color == -1)
		{
			final int i = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			
			if (i != 0)
			{
				Context t = ThemeUtils.getThemedContext(this, i);
				color = ThemeUtils.getTextColor(t);
				textColor = color;
			}
		}
		else
		{
			textColor = color;
		}
		
		// Without a resolvable toolbar theme, icons use the same colour as text.
		iconColor = textColor;
		
		final int i = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		
		if (i != 0)
		{
			Context t = ThemeUtils.getThemedContext(this, i);
			iconColor = ThemeUtils.getInactiveColor(t, textColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		
		if (playButton != null)
		{
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleView = (TextView) findViewById(R.id.track_title);
		
		if (titleView != null)
		{
			titleView.setTextColor(textColor);
		}
		
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(textColor);
		}
		
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		
		if (prevView != null)
		{
			prevView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		
		if (nextView != null)
		{
			nextView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		
		// The indicators start with iconColor; updateRepeatIndicator and setShuffleIndicatorMode
		// later tint them by mode.
		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (indicatorShuffle != null)
		{
			indicatorShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (indicatorRepeat != null)
		{
			indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		
		if (totalTimeView != null)
		{
			totalTimeView.setTextColor(textColor);
		}
	}
	
	/**
	 * Dialog 2 shows the track details and dialog 3 is the progress shown while they are fetched.
	 * onPrepareDialog fills dialog 2 and starts the lookup for dialog 3.
	 */
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(Audio230329.this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					// Either dismissal clears showingTrackInfo, so the dialog is not restored
					// after recreation.
					public void onClick(DialogInterface dialog, int whichButton)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});

				return builder.create();
			}
			case 3:
			{
				// Cancelling the progress cancels the lookup task and removes the dialog, so the
				// next request builds it and starts a new lookup.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
		}
		
		return super.onCreateDialog(id);
	}
	
	/**
	 * Track-info state. onSaveInstanceState writes it and onCreate restores it so that a rotation
	 * reopens the same details.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose details are being fetched; it is non-null only between choosing Track info
	 * and showTrackInfo running.
	 */
	AudioItem pendingItem;
	/**
	 * A URI that isNewHtml treats as already seen, so the stream lookup for it is skipped and
	 * empty info is shown.
	 */
	volatile String lastBadHtml;
	TrackInfoTask trackInfoTask;

    /**
     * Formats an item as listening_to text: the title, the non-empty details in parentheses
     * separated by commas, then a space and the URI when the item has a URL. An item without a
     * title yields just its URI, or an empty string inside listening_to.
     */
    private String getListeningText(AudioItem item)
    {
    	String listeningText = "";
    	
    	if (item != null)
    	{
    		String title = item.title;
    		
    		if ((title != null) &&
    		    (title.length() > 0))
    		{
        		String artist = item.artist;
        		String album = item.album;
        		// The third detail is taken from item.year, for example title "A", artist "B" and
        		// year "2001" gives "A (B, 2001)".
        		String shoutcast = item.year;
        		
        		boolean hasArtist = ((artist != null) && (artist.length() > 0));
        		boolean hasAlbum = ((album != null) && (album.length() > 0));
        		boolean hasShoutcast = ((shoutcast != null) && (shoutcast.length() > 0));
    		
	    		// The parentheses are added only when at least one detail is non-empty; an
	    		// artist-less item starts with the album.
	    		if (hasArtist || hasAlbum || hasShoutcast)
	    		{
	    			listeningText = title + " (";
	    			
	    			if (hasArtist)
	    			{
		    			listeningText += artist;
			    		
		    			if (hasAlbum)
		    			{
		    				listeningText += ", " + album;
		    			}

		    			if (hasShoutcast)
		    			{
		    				listeningText += ", " + shoutcast;
		    			}
	    			}
	    			else if (hasAlbum == true)
	    			{
	    				listeningText += album;
	    				
		    			if (hasShoutcast)
		    			{
		    				listeningText += ", " + shoutcast;
		    			}
	    			}
	    			else if (hasShoutcast == true)
	    			{
	    				listeningText += shoutcast;
	    			}
	    			
	    			listeningText += ")";
	    		}
	    		else
	    		{
	    			listeningText = title;
	    		}
	    		
	    		if (item.hasUrl())
	    		{
		    		if (listeningText.length() > 0)
		    		{
		    			listeningText += " ";
		    		}
				
		    		listeningText += item.uri;
	    		}
    		}
    		else
    		{
    			String url = item.uri;
    			
    			if ((url != null) &&
    			    (url.length() > 0))
    			{
    				listeningText = item.uri;
    			}
    		}
    	}
    	
		// listening_to wraps the result even when it is empty, so the caller's empty check in
		// onContextItemSelected does not fire for a null item.
		listeningText = getString(R.string.listening_to, listeningText); 
		return listeningText;
    }
    
	/**
	 * Below Android M, apps need no runtime write-settings grant, so this is true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (Settings.System.canWrite(this) == false)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Records the pending request and asks for confirmation. OK opens the system write-settings
	 * screen for this package with request 50, and any other button or a cancel clears the
	 * request.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
					    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

					    intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingPosition = -1;
				}
			}
		);
	}
	
	/**
	 * With storage access already granted, sets the sound at once and clears the pending request.
	 * Otherwise it asks, first through a confirmation dialog when Android wants a rationale, using
	 * the type as the request code that onRequestPermissionsResult decodes.
	 */
	private void requestStoragePermission(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;
		
		if (ContextCompat.checkSelfPermission(Audio230329.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog's OK passes pendingType, which equals type because it was just
			// assigned above.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio230329.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingPosition = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(Audio230329.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// Types other than 1, 2 or 3 set nothing but still clear the pending request.
			switch (type)
			{
			case 1:
				setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
			
			pendingType = -1;
			pendingPosition = -1;
		}
	}
	
	/**
	 * The group id encodes the action and the item id carries the row position, as set in
	 * onCreateContextMenu. An item id of -1 is passed to the superclass.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		final int position = item.getItemId();
		
		if (position == -1) return super.onContextItemSelected(item);
		
		int id = item.getGroupId();
		Intent i = null;
		boolean tracked = false;
		
		switch (id)
		{
			// Track info: the row's item becomes pendingItem and dialog 3 is shown, whose
			// onPrepareDialog starts the lookup.
			case 6:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					
					if (selectedItem != null)
					{
						selectedItem.type.isLive();
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				
				break;
			// Sound entries check the write-settings permission first; the storage check follows,
			// now or after the settings screen returns.
			case 1:
				if (!ringtoneAllowed) break;
				
				if (canWriteSettings())
				{
					requestStoragePermission(1, position);
				}
				else
				{
					requestWriteSettingsPermission(1, position);
				}
				
				break;
			case 2:
				if (!notificationAllowed) break;
				
				if (canWriteSettings())
				{
					requestStoragePermission(2, position);
				}
				else
				{
					requestWriteSettingsPermission(2, position);
				}
				
				break;
			case 3:
				if (!alarmAllowed) break;

				if (canWriteSettings())
				{
					requestStoragePermission(3, position);
				}
				else
				{
					requestWriteSettingsPermission(3, position);
				}
				
				break;
			// Shares the row's listening text through ACTION_SEND; errors become toasts and no
			// intent is started.
			case 4:
				if (!shareAllowed) break;
				
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(position);
					
					if (item1 != null)
					{
						String text = getListeningText(item1);
						
						if ((text == null) || (text.length() == 0))
						{
							text = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
						}
						
						i = new Intent(android.content.Intent.ACTION_SEND);
						i.setType("text/plain");
						i.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
				
				if (i != null)
				{
					startActivity(i);
				}
				
				break;
			// Downloads a cacheable, non-live item with autoplay requested, through the bound
			// cache service or a DOWNLOAD intent when it is not bound. Only this download path and
			// the play cases mark the action as tracked.
			case 11:
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(position);
					
					if ((item1 != null) && (item1.isCacheable()))
					{
						boolean isFullFile = false;
						
						if (!item1.type.isLive())
						{
							isFullFile = true;
						}
						
						if (isFullFile)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item1.uri, false, true);
							}
							else
							{
								Intent downloadIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item1.uri);
								downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							
							tracked = true;
						}
					}
				}
				
				break;
			// Same as the previous case, but with autoplay off and without tracking.
			case 12:
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(position);
					
					if ((item1 != null) && (item1.isCacheable()))
					{
						boolean isFullFile = false;
						
						if (!item1.type.isLive())
						{
							isFullFile = true;
						}
						
						if (isFullFile)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item1.uri, false, false);
							}
							else
							{
								Intent downloadIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item1.uri);
								downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem item1 = playlist.getItem(position);
					
					if (item1 != null)
					{
						audioCacheService.cancelDownload(item1.uri);
					}
				}
				
				break;
			// Both group ids play the row.
			case 14:
			case 15:
				playTrack(position);
				tracked = true;
				break;
			// Pause and stop reach the service only when the row is the current track of the
			// service's own playlist.
			case 16:
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(position)))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						Intent i1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i1);
					}
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(position)))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						
						Intent i1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i1);
					}
				}
				break;
			// Restarts the current track from 0 and resets the row's cache version to 0. Any other
			// row only has its version reset, and only with a bound cache service. Rows are
			// redrawn when something changed.
			case 18:
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;
					
					if (playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(position)))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null)
						{
							audioCacheService.setItemVersion(playlist.getUri(position), 0);
						}
						
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemVersion(playlist.getUri(position), 0);
						changed = true;
					}
					
					if (changed)
					{
						if (recyclerView.getAdapter() != null)
						{
							recyclerView.getAdapter().notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file through the bound service, or with a DELETE intent when it
			// is not bound.
			case 19:
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(position);
					
					if (item1 != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(item1.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item1.uri);
							startService(deleteIntent);
						}
					}
				}
				
				break;
			default:
				return super.onContextItemSelected(item);
		}
		
		// Only tracked actions make the analytics lookups.
		if (tracked)
		{
			getEventName();
			getActivityTitleForAnalytics();
		}
		
		return true;
	}

	/**
	 * For dialog 2, fills the title and hides each heading, line and text group whose value is
	 * empty. For dialog 3, starts the right lookup task for pendingItem, or removes the dialog
	 * when there is nothing to look up.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// Dialog 2 is filled only while showingTrackInfo is set and its view exists.
		if (id == 2)
		{
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				
				if (titleView != null)
				{
			    	String title = trackInfoTitle;
					
					if ((title == null) ||
						(title.length() == 0))
					{
						title = getString(R.string.track_has_no_title);
					}
					
					titleView.setText(title);
				}
				
	    		// An empty title becomes track_has_no_title. Each optional field below shows or
	    		// hides its heading, divider and text together.
	    		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	    		View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if (artistView != null)
					{
			    		String artist = trackInfoArtist;

						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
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
						
					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}
					
	    		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	    		View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
						
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
						
					if (albumView != null)
					{
			    		String album = trackInfoAlbum;
						albumView.setText(album);
						albumView.setVisibility(View.VISIBLE);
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
						
					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}
					
	    		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	    		View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
						
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
						
					if (yearView != null)
					{
			    		String year = trackInfoYear;
						yearView.setText(year);
						yearView.setVisibility(View.VISIBLE);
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
						
					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}
	    
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
						
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
						
					if (shoutcastView != null)
					{
			    		String shoutcast = trackInfoShoutcast;
						shoutcastView.setText(shoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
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
						
					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}
				
	    		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	    		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
						
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
						
					if (descriptionView != null)
					{
			    		String description = trackInfoDescription;
						descriptionView.setText(description);
						descriptionView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						
						// The scroll is restored through post so that it runs after the dialog has
						// laid out its text.
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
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
						
					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// The item is captured in a final local so that the listener can pass it to
			// showTrackInfo after the task finishes.
			final AudioItem currentItem = pendingItem;
			
			if (currentItem != null)
			{
				// Live streams use StreamMetadataTask unless their URI equals lastBadHtml, in
				// which case empty info is shown at once.
				if (currentItem.type.isLive())
				{
					if (isNewHtml(currentItem.uri))
					{
						pendingItem = currentItem;
						
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							public void onTrackInfo(TrackInfo2 info)
							{
								showTrackInfo(currentItem, info);
							}
						};
						
						StreamMetadataTask streamMetadataTask = new StreamMetadataTask(listener);
						trackInfoTask = streamMetadataTask;
						streamMetadataTask.execute(new String[] { currentItem.uri });
						return;
					}
					
					// Empty info makes showTrackInfo show just the item title and description.
					showTrackInfo(currentItem, TrackInfo2.empty());
					return;
				}
				
				pendingItem = currentItem;
				
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					public void onTrackInfo(TrackInfo2 info)
					{
						showTrackInfo(currentItem, info);
					}
				};
				
				// Assets are opened as a file descriptor for AssetInfoTask, and other items go to
				// FileInfoTask by URI.
				boolean isAsset = currentItem.isAsset();
				
				if (isAsset)
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					trackInfoTask = assetInfoTask;
					
					try
					{
						String path = currentItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						
						// A non-empty playlist folder prefixes the path, for example folder
						// "sounds" and uri "a.mp3" open "sounds/a.mp3".
						if (folder != null)
						{
							if (!"".equals(folder))
							{
								path = folder + "/" + path;
							}
						}
						
						AssetFileDescriptor afd = getAssets().openFd(path);
						assetInfoTask.execute(new AssetFileDescriptor[] { afd });
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the lookup is abandoned and the progress
						// dialog is removed.
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								public void run()
								{
									removeDialog(3);
								}
							});
						}
					}
					
					return;
				}
				
				FileInfoTask fileInfoTask = new FileInfoTask(listener);
				trackInfoTask = fileInfoTask;
				fileInfoTask.execute(new String[] { currentItem.uri });
				return;
			}
			
			// The removal is posted so that it runs after the dialog has been shown, not from
			// inside the show call.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}
	
	/**
	 * True for any non-null URI other than lastBadHtml.
	 */
	private boolean isNewHtml(String uri)
	{
		return (uri != null) && !uri.equals(lastBadHtml);
	}
	
	/**
	 * Called from a lookup task's listener. It clears the task and pending item at once, then on
	 * the handler's thread replaces the progress dialog with the details dialog built from the
	 * item and the fetched info.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		trackInfoTask = null;
		pendingItem = null;
		
		if (handler != null)
		{
			// All view and dialog work is posted to the handler, so it runs on the thread that
			// created the activity.
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);
					
					if ((info != null) &&
						(info != TrackInfo2.empty()))
					{
						String nl = System.getProperty("line.separator");
						
			    		// A song title from the stream is added after a blank line, for example
			    		// "Station" followed by an empty line and "Song".
			    		if (info.getSongTitle().length() > 0)
			    		{
			    			trackInfoTitle = item.title + nl +
			    			                 nl +
			    			                 info.getSongTitle();
			    		}
			    		else
			    		{
				    		trackInfoTitle = item.title;
			    		}
			    		
			    		// A nonzero status reads as online.
			    		trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
			    			nl +
			    			getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
			    			nl +
			    			getString(R.string.metadata_peak_listeners, info.peakListeners) +
			    			nl +
			    			getString(R.string.metadata_max_listeners, info.maxListeners) +
			    			nl +
			    			getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
						
		    		// Artist, album and year are cleared for every lookup; only the title, the
		    		// stream block and the item description are filled.
		    		trackInfoArtist = "";
		    		trackInfoAlbum = "";
		    		trackInfoYear = "";
		    		trackInfoDescription = item.description;
		    		
		    		trackInfoScrollY = 0;
		    		
					showingTrackInfo = true;
					showDialog(2);
					
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Without a refresh item yet, the request is remembered so that onCreateOptionsMenu can show
	 * the progress later.
	 */
	private void showRefreshing()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also clears any deferred request, so a late-created menu does not show a finished refresh.
	 */
	private void hideRefreshing()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Synchronises the seek bar, times, title and buttons with the service. The bar is enabled
	 * only when the service holds this activity's playlist, and the bar is disabled otherwise.
	 */
	private void updateSeekBar()
	{
		// The bar is looked up on every call, because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			// When the service is bound but not prepared, the bar is enabled and reset to 0 while
			// the times keep their old text.
			if ((audioService != null) && (isPlayingCurrentPlaylist()))
			{
				seekBar.setEnabled(true);
			
				if (audioService.isPrepared())
				{
					// The bar's range is the duration from the service, and the same value formats
					// the total-time label below.
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int pos = audioService.getPosition();
					String curPos;
					
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						curPos = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						curPos = "0:00";
					}
					
					setCurrentTime(curPos);
					
					// A duration of -1 shows the total as 0:00.
					duration = audioService.getDuration();
					curPos = "0:00";
					
					if (duration != -1)
					{
						curPos = TimeFormatter.format(duration);
					}
					
					setTotalTime(curPos);
					
					// Starts the one-second position polling; progressRunnable keeps rescheduling
					// itself while playback continues.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// User drags seek the service only while it holds this playlist, but the time
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener
				(
					new SeekBar.OnSeekBarChangeListener()
					{
						public void onProgressChanged(SeekBar seekBarArg, int progress, boolean fromUser)
						{
							if (fromUser)
							{
								if (audioService != null)
								{
									if (isPlayingCurrentPlaylist())
									{
										audioService.seekTo(progress);
									}
									
									setCurrentTime(TimeFormatter.format(progress));
								}
							}
						}
						
						public void onStartTrackingTouch(SeekBar seekBarArg)
						{
						}
						
						public void onStopTrackingTouch(SeekBar seekBarArg)
						{
						}
					}
				);
				
				// Reached only with a non-null service, so the pause/play swap follows its current
				// state.
				updateControls(audioService.isPlaying());
			}
			else
			{
				// A disabled bar stops the user from seeking a playlist the service is not
				// playing.
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * statusText is updated even when the title view is not found, so the text survives for
	 * onSaveInstanceState and the stop-handling checks.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title; 
		
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}
	
	/**
	 * The view is looked up lazily and cached in the field used by the blink timer.
	 */
	private void setCurrentTime(String t)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(t);
		}
	}
	
	private void setTotalTime(String t)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(t);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getTypeName(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		
		throw new IllegalArgumentException("Invalid type: " + type);
	}
	
	/**
	 * Returns false only when TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts
	 * as available.
	 */
	private boolean isPhoneAvailable()
	{
		boolean isPhoneAvailable = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		if (manager != null)
		{
			int phoneType = manager.getPhoneType();
			
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				isPhoneAvailable = false;
			}
		}
		
		return isPhoneAvailable;
	}
	
	/**
	 * Requires mounted external storage and a valid non-live item. It refuses the ringtone type on
	 * devices without a phone, then sends the item, the playlist folder and the type to
	 * SetRingtoneService.
	 */
	private void setRingtone(int position, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem item = null;
			
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				
				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if ((type == RingtoneManager.TYPE_RINGTONE) && (isPhoneAvailable() == false))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					
						// The folder travels with the item so that the service can resolve asset
						// paths the same way onPrepareDialog does.
						Intent songIntent = new Intent(this, SetRingtoneService.class);
						songIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
						
						songIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						
						songIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", type);
						startService(songIntent);
					}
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
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Puts a freshly built playlist shell into the manager's static slot, then starts EXPAND with
	 * the four resource-array ids and the JSON file name, asking it to save afterwards. The result
	 * arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent playlistServiceIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio230329_PlaylistManager.class);
		
		// Uses the same id, source and modes as the direct build in onCreate, so expanded and
		// directly built lists carry the same identity.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio230329/playlist_712534_617121_230329";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		
		Audio230329_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistServiceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",  R.array.Audio230329_track_files); 	
		playlistServiceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 			R.array.Audio230329_track_titles);
		playlistServiceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 	R.array.Audio230329_track_descriptions);
		playlistServiceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 			R.array.Audio230329_track_types);
		playlistServiceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", 					"Audio230329_playlist.json");
		// Saving after expansion means the next load can read the expanded list from file.
		playlistServiceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",		true);
		startService(playlistServiceIntent);
		
		showRefreshing();
	}
	
	/**
	 * The intent carries only the file name, so the playlist is placed in the manager's static
	 * slot before the service starts.
	 */
	private void savePlaylistToFile()
	{
		Intent serviceIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.action.SAVE", null, this, Audio230329_PlaylistManager.class);
		serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230329_playlist.json");
		Audio230329_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	
	/**
	 * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand instead.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent serviceIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.action.LOAD", null, this, Audio230329_PlaylistManager.class);
		serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230329_playlist.json");
		serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(serviceIntent);
	}
	
	/**
	 * Walks the playlist in the background and aligns cache entries with playback. Flags are
	 * cleared when caching is off or the file is missing, and QUEUED items are downloaded when
	 * auto-download is on. Entries left PLAYING or STREAMING are reset to STOPPED, and the current
	 * track is marked PLAYING, STREAMING or PAUSED. It returns whether anything changed, and
	 * onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The owning activity, whose fields are read from the background thread; it must be
		 * assigned before execute.
		 */
		Audio230329 owner;
		
		@Override
		protected final void onCancelled()
		{
			
		}
		
		@Override
		protected final Object doInBackground(Object... args)
		{
			// Any status or flag change sets this, and a true result makes onPostExecute redraw
			// the list.
			boolean dataChanged = false;
			
			if ((owner.playlist != null) && (owner.audioCacheService != null))
			{
				// Both preferences are read once per run, so a change made mid-run applies on the
				// next run.
				boolean useCache = CachePreferences.isCacheEnabled();
				boolean useQueue = CachePreferences.isAutoDownloadEnabled();
				
				if (owner.audioService != null)
				{
					// When the service holds a different playlist, currentItem stays
					// AudioItem.empty() and every PLAYING or STREAMING entry here is reset to
					// STOPPED.
					boolean currentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					boolean currentTrack = false;
					AudioItem currentItem = AudioItem.empty();
					
					if (currentPlaylist)
					{
						currentItem = owner.audioService.getCurrentItem();
					}
					
					int length = owner.playlist.size();
					
					for (int i = 0; i < length; i++)
					{
						// Cancellation is checked before each item, so onStop's cancel ends the
						// loop early.
						if (isCancelled()) break;
						AudioItem audioItem = owner.playlist.getItem(i);
						
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							
							currentTrack = audioItem.matches(currentItem);
							
							if (owner.audioCacheService.contains(uri))
							{
								CacheItem item = owner.audioCacheService.getItem(uri);
								
								// A flag survives only when caching is enabled and the cached file
								// exists on disk.
								if (item.flagged)
								{
									if (!(useCache && owner.isCachedFilePresent(uri)))
									{
										owner.audioCacheService.setFlag(uri, false);
										dataChanged = true;
									}
								}
								
								CacheState state = item.state;
								
								// A QUEUED entry with auto-download on is only downloaded, and its
								// status is not checked against the current track.
								if ((useQueue) && (state == CacheState.QUEUED))
								{
									if (audioItem.isCacheable())
									{
										if (!audioItem.type.isLive())
										{
											owner.audioCacheService.download(audioItem.uri, false, false);
										}
									}
								}
								else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
								{
									// The entry is reset to STOPPED when this playlist is not the
									// service's or the row is not the current track.
									boolean fixed = false;
									
									if (!currentPlaylist)
									{
										fixed = true;
									}
									else if (!currentTrack)
									{
										fixed = true;
									}
									
									if (fixed)
									{
										owner.audioCacheService.setStatus(uri, CacheState.STOPPED);
										dataChanged = true;
									}
								}
							}
							
							// The current track's status is written whether or not it had a cache
							// entry, and a stopped service leaves it unchanged.
							if (currentPlaylist)
							{
								if (currentTrack)
								{
									if (owner.audioService.isPlaying())
									{
										if (owner.audioService.isStreaming())
										{
											owner.audioCacheService.setStatus(uri, CacheState.STREAMING);
										}
										else
										{
											owner.audioCacheService.setStatus(uri, CacheState.PLAYING);
										}
										
										dataChanged = true;
									}
									else if (owner.audioService.isPaused())
									{
										owner.audioCacheService.setStatus(uri, CacheState.PAUSED);
										dataChanged = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the flag cleanup runs.
					int length = owner.playlist.size();
					
					for (int i = 0; i < length; i++)
					{
						if (isCancelled()) break;
						
						AudioItem audioItem = owner.playlist.getItem(i);
						
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							
							if (owner.audioCacheService.contains(uri))
							{
								CacheItem item = owner.audioCacheService.getItem(uri);
								
								if (item.flagged)
								{
									if (!(useCache && owner.isCachedFilePresent(uri)))
									{
										owner.audioCacheService.setFlag(uri, false);
										dataChanged = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if (owner.playlist != null)
				{
					AudioCacheService localCacheService = owner.audioCacheService;
				}
			}
			
			return new Boolean(dataChanged);
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is the Boolean from doInBackground.
			Boolean success = (Boolean) result;
			
			// A cancelled task skips the redraw.
			if (!isCancelled())
			{
				if (success)
				{
					if (owner.recyclerView != null)
					{
						RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
						
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
