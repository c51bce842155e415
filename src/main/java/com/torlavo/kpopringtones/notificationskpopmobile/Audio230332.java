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
 * The activity is its own button listener, row-click listener and context-menu listener.
 * refreshList passes this three times to PlaylistAdapter, so row taps arrive in onItemClick and
 * long presses in onCreateContextMenu with the row index.
 */
public class Audio230332
extends AndromoActivity
implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean debugEnabled = true;
	/**
	 * Shared by every instance. isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * -1 means no colour chosen yet. onCreate replaces it with AppColors.getDefaultColor, and the
	 * share paths turn it into a label with AppColors.getLabel when there is no track text to
	 * share.
	 */
	int accentColor = -1;
	/**
	 * The trackInfo* strings hold the contents of track-info dialog 2. showTrackInfo or the
	 * processor callback in onPrepareDialog fills them, onPrepareDialog copies them into the
	 * views, and onSaveInstanceState/onCreate carry them across recreation so the dialog can be
	 * rebuilt.
	 */
	String trackInfoTitle;
	String trackInfoDescription;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoAlbum;
	String trackInfoYear;
	/**
	 * Written by the stream metadata task's progress callback when the reported status is 2, 3 or
	 * 4. It is saved under "LastBad7Html" and restored in onCreate.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. A non-null value is
	 * saved in the bundle, and onCreate then treats the recreation as a track-info restore.
	 * showTrackInfo, the processor callback and a cancel all clear it.
	 */
	AudioItem pendingItem;
	/**
	 * Vertical scroll of the info dialog's scrollview. It is captured in onSaveInstanceState and
	 * reapplied by a posted scrollTo in onPrepareDialog, so a rotated dialog reopens at the same
	 * place.
	 */
	int trackInfoScrollY;
	/**
	 * True from the moment dialog 2 is requested until its OK button or cancel clears it. onCreate
	 * reads it to choose a zero max age for the playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * The running info fetch (stream, asset or file). Cancelling progress dialog 3 and onDestroy
	 * both cancel it with interruption and drop the reference.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * activeColor tints the play/pause/prev/next buttons, the title and the times, and marks a
	 * mode indicator that is on. inactiveColor marks an indicator that is off. Both start equal
	 * and are recomputed in applyToolbarColor.
	 */
	private int activeColor;
	private int inactiveColor;
	/**
	 * The activity's own list. It may be replaced by the service's instance when they match
	 * (onServiceConnected) or by the manager's output (PlaylistManagerReceiver), so other code
	 * must not cache it.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private PlaybackSyncTask syncTask;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private LoadTask loadTask;
	private MenuItem refreshItem;
	/**
	 * -1 means nothing pending. Otherwise it holds 1, 2 or 3 (ringtone, notification, alarm menu
	 * groups), which requestStorageThenSet and onRequestPermissionsResult map to sound types 1, 2
	 * and 4.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * True only when onCreate ran without a saved bundle. The first of refreshList and
	 * onServiceConnected that sees both a playlist and a service may auto-play track 0 and then
	 * clears it.
	 */
	private boolean initialLoad;
	private PlayerType playerType;
	/**
	 * playlistExpandable means the list comes from the playlist manager rather than from resources
	 * directly. needRefreshAction keeps the refresh menu item. Both are saved in the bundle.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	/**
	 * Records that the refresh animation was requested before the refresh menu item existed.
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean progressWhenReady;
	private Toast toast;
	/**
	 * serviceBound is true between onServiceConnected and unbind or disconnect. bindRequested
	 * stops onStart or playTrack from issuing a second bindService while a bind is still on its
	 * way.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Context-menu switches. The ringtone entry also needs a phone radio. shareAsAction pins Share
	 * to the toolbar, and without it the Share item is removed from the options menu.
	 */
	private boolean showRingtoneOption;
	private boolean showNotificationOption;
	private boolean showAlarmOption;
	private boolean showShareOption;
	private boolean shareAsAction;
	/**
	 * The phase of the paused-time blink. The blink callback flips it on every tick.
	 */
	private boolean blinkOn;
	private BlinkTimer blinkTimer;
	private final Handler handler;
	private String statusText;
	/**
	 * Captured in onCreate from the default display.
	 */
	private int displayRotation;
	private int swatchColor;
	private ServiceConnection serviceConnection;
	private ServiceConnection cacheConnection;
	/**
	 * Set when the framework asks for a non-configuration instance and cleared in onPause.
	 */
	private boolean retaining;
	/**
	 * Self-rescheduling seek-bar updater, created in the constructor so it can reference itself
	 * through the field.
	 */
	private Runnable progressUpdater;

	/**
	 * Sets the starting flags and builds the two service connections, the blink timer and the
	 * progress updater as inner objects bound to this instance, before any lifecycle callback
	 * runs.
	 */
	public Audio230332() {
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		// Both colours start at the same value, and applyToolbarColor later overwrites them from
		// the toolbar theme or swatch.
		this.activeColor = -536870913;
		this.inactiveColor = -536870913;
		this.serviceBound = false;
		this.bindRequested = false;
		this.showRingtoneOption = true;
		this.showNotificationOption = true;
		this.showAlarmOption = true;
		this.showShareOption = false;
		this.shareAsAction = false;
		this.blinkOn = false;
		this.handler = new Handler();
		this.displayRotation = -1;
		// Runs on every bind of AudioService, from onStart or playTrack. It reconciles the
		// activity's playlist with the service's, refreshes the playback controls and may start
		// the first track.
		this.serviceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				// The binder is expected to be a ServiceBinder whose serviceRef yields the
				// AudioService instance. A different binder type would fail the cast here.
				Audio230332.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				Audio230332.this.serviceBound = true;
				// audioService must be set before this call, because updateSeekBar reads duration,
				// position and playing state from it.
				Audio230332.this.updateSeekBar();
				// A service that is already paused gets the blinking time label straight away,
				// since no STATE_CHANGED broadcast will arrive to start it.
				if (Audio230332.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (Audio230332.this.blinkTimer != null) {
						Audio230332.this.blinkTimer.start();
					}
				}
				if (Audio230332.this.playlist != null && Audio230332.this.audioService != null) {
					final Playlist servicePlaylist = Audio230332.this.audioService.getPlaylist();
					// A non-empty service list that matches is adopted, so the activity and the
					// service share one instance, including its current index and playback state.
					// An empty or absent service list receives the activity's list instead. A
					// non-empty list that does not match is left alone, so another list keeps
					// playing.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (Audio230332.this.playlist.matches(servicePlaylist)) {
							Audio230332.this.playlist = servicePlaylist;
							// Every hand-over resets startIndex to 0 and turns auto-play off, so
							// the service does not start on its own just because it received a
							// list.
							Audio230332.this.audioService.startIndex = 0;
							Audio230332.this.audioService.setAutoPlay(false);
							final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio230332.this.recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						Audio230332.this.audioService.setPlaylist(Audio230332.this.playlist);
						Audio230332.this.audioService.startIndex = 0;
						Audio230332.this.audioService.setAutoPlay(false);
					}
					// Auto-play of track 0 happens only on a fresh creation, under the same state
					// conditions as in refreshList. The flag is cleared so a later rebind does not
					// restart playback. refreshList may consume the flag first.
					if (Audio230332.this.initialLoad) {
						final boolean sameAs = Audio230332.this.playlist.matches(Audio230332.this.audioService.getPlaylist());
						if (Audio230332.this.audioService.isStopped() || (Audio230332.this.audioService.isPaused() && !sameAs)) {
							Audio230332.this.playTrack(0);
						}
						Audio230332.this.initialLoad = false;
					}
				}
				// Indicators are redrawn only after the service connects, because loadShuffleMode
				// and loadRepeatMode can fall back to the service's modes.
				Audio230332.this.updateShuffleIndicator(Audio230332.this.loadShuffleMode());
				Audio230332.this.updateRepeatIndicator(Audio230332.this.loadRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				Audio230332.this.serviceBound = false;
			}
		};
		// On connect it keeps the cache service and asks it to save under "Audio230332_cache.dat".
		// On disconnect it clears cacheBound and loadTask.
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				Audio230332.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				Audio230332.this.cacheBound = true;
				Audio230332.this.cacheService.requestSave("Audio230332_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				Audio230332.this.cacheBound = false;
				Audio230332.this.loadTask = null;
			}
		};
		// The callback alternates the label between VISIBLE and INVISIBLE. INVISIBLE keeps
		// the label's space, so the row does not shift while blinking.
		this.blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (Audio230332.this.currentTimeView != null) {
					final TextView currentTimeView = Audio230332.this.currentTimeView;
					int visibility;
					if (Audio230332.this.blinkOn) {
						visibility = 0;
					} else {
						visibility = 4;
					}
					currentTimeView.setVisibility(visibility);
					Audio230332.this.blinkOn = !Audio230332.this.blinkOn;
				}
			}
		});
		// While playing, it polls the service once per 1000 ms and moves the seek bar and
		// current-time label. It reposts itself only while isPlaying() is true, so pausing or
		// stopping ends the loop without an explicit cancel. A position of -1 shows "0:00".
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (Audio230332.this.audioService != null) {
					if (Audio230332.this.seekBar != null) {
						final int position = Audio230332.this.audioService.getPosition();
						if (position != -1) {
							Audio230332.this.seekBar.setProgress(position);
							Audio230332.this.setCurrentTimeText(TimeFormatter.format(position));
						}
						else {
							Audio230332.this.seekBar.setProgress(position);
							Audio230332.this.setCurrentTimeText("0:00");
						}
						if (Audio230332.this.audioService.isPlaying()) {
							Audio230332.this.seekBar.postDelayed(Audio230332.this.progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Returns "audio_event" (the lower-cased "Audio" plus "_event").
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the argument for R.string.listening_to. With a title, any non-empty fields among
	 * artist, album and year follow in parentheses, separated by commas. For example, title "T",
	 * artist "A" and year "Y" give "T (A, Y)", and title "T" alone gives "T". If hasUrl() is
	 * true, a space and the uri are appended. With no title, the uri alone is used. A null item,
	 * or an empty title and uri, gives an empty argument.
	 */
	private String formatNowPlaying(final AudioItem audioItem) {
		String string = "";
		if (audioItem != null) {
			String s = audioItem.title;
			if (s != null && s.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				int n;
				if (artist != null && artist.length() > 0) {
					n = 1;
				}
				else {
					n = 0;
				}
				int n2;
				if (album != null && album.length() > 0) {
					n2 = 1;
				}
				else {
					n2 = 0;
				}
				int n3;
				if (year != null && year.length() > 0) {
					n3 = 1;
				}
				else {
					n3 = 0;
				}
				// Each present field adds one part. Title "T" with only year "Y" takes the middle
				// branch and gives "T (Y)". Artist "A" with album "B" and no year gives "T (A,
				// B)".
				if (n != 0 || n2 != 0 || n3 != 0) {
					String string2 = s + " (";
					if (n != 0) {
						final String string3 = string2 + artist;
						string2 = n2 != 0 ? string3 + ", " + album : string3;
						if (n3 != 0) {
							string2 = string2 + ", " + year;
						}
					}
					else if (n2 == 0) {
						if (n3 != 0) {
							string2 = string2 + year;
						}
					}
					else {
						string2 = string2 + album;
						if (n3 != 0) {
							string2 = string2 + ", " + year;
						}
					}
					s = string2 + ")";
				}
				// With hasUrl() true, title "T (A)" and uri "u" give "T (A) u".
				string = audioItem.hasUrl() ? (s.length() > 0 ? s + " " : s) + audioItem.uri : s;
			}
			else {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					string = audioItem.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, string);
	}

	private boolean isPlaylistActive() {
		// "Active" means the service holds a playlist that matches the activity's. Most controls
		// and the service receiver act on the service only then.
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Returns false whenever the cache service is not bound or the uri is empty. Otherwise it
	 * checks whether the file at the cache service's path for the uri exists.
	 */
	private boolean hasCachedFile(final String uri) {
		return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
	}

	/**
	 * The intent carries only the action and the file name. The playlist itself goes through the
	 * static setCurrentPlaylist slot, which must be filled before startService so the manager
	 * finds it. The outcome comes back as PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.action.SAVE", null, this, Audio230332_PlaylistManager.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230332_playlist.json");
		Audio230332_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * maxAge is in milliseconds. The manager answers with PLAYLIST_LOADED, which installs the
	 * list, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver run expandPlaylist.
	 */
	private void loadPlaylist(final long maxAge) {
		final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.action.LOAD", null, this, Audio230332_PlaylistManager.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230332_playlist.json");
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps the playlist. It then scrolls to
	 * the "listIndex" row that savePlaylistState stored, so a reload keeps the list position. It
	 * returns early if called before onCreate has found the recycler.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio230332));
		}
		else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play here matches onServiceConnected. With a fresh creation and a bound service,
		// track 0 starts if the service is stopped, or paused on a different list.
		if (this.initialLoad && this.playlist != null && this.audioService != null) {
			final boolean sameAs = this.playlist.matches(this.audioService.getPlaylist());
			if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
				this.playTrack(0);
			}
			this.initialLoad = false;
		}
	}

	/**
	 * Named preferences for the shuffle and repeat modes. The list position and player state go to
	 * the activity-private getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A missing key gives SEQUENTIAL. A stored name that is not an enum constant makes valueOf
	 * throw. The playlist and service fallbacks are reached only when getSharedPreferences returns
	 * null.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		final SharedPreferences prefs = this.getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		final SharedPreferences prefs = this.getPrefs();
		Playlist.RepeatMode repeatMode;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Sets the mode on the activity's list and on the service's list, shuffling the activity list
	 * first. The service list is shuffled only when its order differs from the activity's. When
	 * both fields hold one instance, hasSameOrder is true after the first shuffle, so the shared
	 * list is not shuffled twice. The choice is written synchronously with commit().
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (s != null && s.length() > 0) {
			this.showToast(s);
		}
	}

	/**
	 * The service gets the mode through its setter and the activity list through its field. The
	 * choice is then stored as "REPEAT_MODE" so loadRepeatMode returns it next time.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (s != null && s.length() > 0) {
			this.showToast(s);
		}
	}

	/**
	 * SEQUENTIAL resets the icon and dims it. SHUFFLE keeps the current icon and tints it with the
	 * active colour.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = this.inactiveColor;
				break;
			case SHUFFLE:
				color = this.activeColor;
				break;
			default:
				imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon and the other modes use the plain repeat icon. OFF
	 * is tinted inactive, and ONE_TRACK and ALL_TRACKS end tinted active by the filter set after
	 * the switch.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = this.inactiveColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = this.activeColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = this.activeColor;
				break;
			default:
				imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Looks the view up lazily and caches it. onStop does not clear this cache, unlike
	 * trackTitleView and seekBar.
	 */
	private void setTotalTimeText(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Looks up the seek bar again on every call, since onStop nulls it. The bar is enabled only
	 * while this playlist is the service's. When the player is prepared, max is set to the
	 * duration in ms and position, times and title are filled, and the progress loop starts if
	 * playing. Finally play/pause visibility is synced.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlaylistActive()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is re-read only when the cached view is null. playTrack and onStop
					// clear it, so a track change or restart pulls the new now-playing text here.
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int position = this.audioService.getPosition();
					String format;
					if (position != -1) {
						this.seekBar.setProgress(position);
						format = TimeFormatter.format(position);
					}
					else {
						this.seekBar.setProgress(0);
						format = "0:00";
					}
					this.setCurrentTimeText(format);
					final int duration = this.audioService.getDuration();
					this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				// A new listener is attached on every call. A user drag seeks the service only
				// while the playlist is active, but it always updates the time label.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser && Audio230332.this.audioService != null) {
							if (Audio230332.this.isPlaylistActive()) {
								Audio230332.this.audioService.seekTo(progress);
							}
							Audio230332.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				this.updatePlayPause(this.audioService.isPlaying());
				return;
			}
			this.seekBar.setEnabled(false);
		}
	}

	/**
	 * Moves the list cursor, then asks the service to play that index with the play action and
	 * TRACK_INDEX extra. Nothing is sent when the adapter has no item at the index or the service
	 * is not bound yet. For example, refreshList's playTrack(0) plays the first row.
	 */
	private void playTrack(final int currentIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(currentIndex);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem;
		if (playlistAdapter != null) {
			audioItem = (AudioItem) playlistAdapter.getItem(currentIndex);
		}
		else {
			audioItem = null;
		}
		if (audioItem != null && this.audioService != null) {
			// The list is handed over before the play intent, so the service resolves TRACK_INDEX
			// against this playlist.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", currentIndex);
			this.startService(intent);
			this.trackTitleView = null;
			// If the service connection was lost, the same play intent is used to bind again. The
			// seek bar is then refreshed in onServiceConnected instead of here.
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.updateSeekBar();
		}
	}

	/**
	 * statusText is kept even when the view is missing. It is saved in the bundle, and the Stopped
	 * handling compares it with the "no track" text.
	 */
	private void setTrackTitle(final String statusText) {
		this.statusText = statusText;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(statusText);
		}
	}

	private void updatePlayPause(final boolean playing) {
		int n;
		// The pause button shows only while the service plays this playlist. A service playing
		// another list leaves play visible.
		if (playing && this.isPlaylistActive()) {
			n = 1;
		}
		else {
			n = 0;
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (n != 0) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (n != 0) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds an empty shell playlist carrying the id, the stored modes and this class name, and
	 * passes it through setCurrentPlaylist. The track file, title, description and type arrays go
	 * in the intent as resource ids. The manager saves after expanding and reports
	 * PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and both stop the animation started
	 * here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio230332_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio230332/playlist_712534_617121_230332";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = this.loadShuffleMode();
		playlistExpander.repeatMode = this.loadRepeatMode();
		playlistExpander.className = this.getClass().getName();
		Audio230332_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230332_track_files);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230332_track_titles);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230332_track_descriptions);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230332_track_types);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230332_playlist.json");
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Without a refresh item (menu not built yet, or removed) it only records progressWhenReady,
	 * and onCreateOptionsMenu calls back here once the item exists.
	 */
	private void startRefreshAnimation() {
		boolean progressWhenReady;
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
		this.progressWhenReady = progressWhenReady;
	}

	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.progressWhenReady = false;
	}

	/**
	 * One Toast is reused, so a new message replaces the visible one instead of queueing behind
	 * it. Null or empty text shows nothing.
	 */
	private void showToast(final String s) {
		if (s != null && s.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(s);
				this.toast.show();
			}
		}
	}

	/**
	 * Maps sound type 1 to the ringtone string, 2 to notification sound and 4 to alarm sound. Any
	 * other value, including 3, throws.
	 */
	private String getTypeName(final int type) {
		int resId;
		if (type != 4) {
			switch (type) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else {
			resId = R.string.alarm_sound;
		}
		return this.getString(resId);
	}

	/**
	 * A colour of -1 asks for the toolbar theme's text colour. If the theme attribute is missing,
	 * activeColor keeps its old value. The inactive colour is derived from the active one through
	 * the theme, then the player views are tinted: most controls active, and both mode indicators
	 * inactive.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			final int resolveAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resolveAttr != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resolveAttr));
				this.activeColor = color;
			}
		}
		else {
			this.activeColor = color;
		}
		this.inactiveColor = this.activeColor;
		final int resolveAttr2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resolveAttr2 != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resolveAttr2), this.activeColor);
		}
		final ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
		if (imageView2 != null) {
			imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
		final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
		if (textView2 != null) {
			textView2.setTextColor(this.activeColor);
		}
		final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
		if (imageView3 != null) {
			imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
		if (imageView4 != null) {
			imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView5 != null) {
			imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView6 != null) {
			imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
		if (textView3 != null) {
			textView3.setTextColor(this.activeColor);
		}
	}

	/**
	 * The preconditions are checked in order: external storage "mounted", a playlist, a valid
	 * index, a non-live stream, and for type 1 a device with a phone radio. SetRingtoneService is
	 * started only when all of them pass. Each failure shows a long toast.
	 */
	private void setAsSound(final int index, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!this.isCellularPhone() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The item travels as a parcelable together with the playlist folder and
						// the type. The service reports back through the RINGTONE_SET or ERROR
						// broadcast that SetRingtoneReceiver is registered for.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The pending code and index are stored before the dialog opens, because the positive path
	 * leaves for the system settings screen and onActivityResult (request 50) picks them up there.
	 * The negative button, any other button, or a cancel clears them.
	 */
	private void requestWriteSettingsThenSet(final int pendingRequestCode, final int pendingItemIndex) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingItemIndex = pendingItemIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					Audio230332.this.pendingRequestCode = -1;
					Audio230332.this.pendingItemIndex = -1;
					return;
				case DialogInterface.BUTTON_POSITIVE:
					// The data uri names this app's package, so the system opens its
					// write-settings page. The result returns to onActivityResult under request
					// code 50.
					final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
					Audio230332.this.startActivityForResult(intent, 50);
					return;
				default:
					Audio230332.this.pendingRequestCode = -1;
					Audio230332.this.pendingItemIndex = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio230332.this.pendingRequestCode = -1;
				Audio230332.this.pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Keeps the pending code and index for the permission callbacks. If WRITE_EXTERNAL_STORAGE is
	 * not granted, it either shows the rationale dialog first or
	 * requests the permission directly. The request then continues in onRequestPermissionsResult.
	 * When the permission is already held, the sound is set at once and the pending state is
	 * cleared.
	 */
	private void requestStorageThenSet(final int pendingRequestCode, final int pendingItemIndex) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingItemIndex = pendingItemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							Audio230332.this.pendingRequestCode = -1;
							Audio230332.this.pendingItemIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							// The stored menu code (1, 2 or 3) doubles as the permission request
							// code. That lets onRequestPermissionsResult know which sound type to
							// set when the grant arrives.
							ActivityCompat.requestPermissions(Audio230332.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio230332.this.pendingRequestCode);
							return;
						default:
							Audio230332.this.pendingRequestCode = -1;
							Audio230332.this.pendingItemIndex = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio230332.this.pendingRequestCode = -1;
						Audio230332.this.pendingItemIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
			return;
		}
		// The permission is already held: menu code 3 maps to sound type 4 (alarm), while codes 1
		// and 2 pass through unchanged.
		switch (pendingRequestCode) {
		case 1:
			this.setAsSound(pendingItemIndex, 1);
			break;
		case 2:
			this.setAsSound(pendingItemIndex, 2);
			break;
		case 3:
			this.setAsSound(pendingItemIndex, 4);
			break;
		default:
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * The same click listener serves OK and Cancel, so it tells them apart by the which argument.
	 * Dismissing by back or outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Below API 23 (Build.VERSION_CODES.M) the write-settings permission is not checked, so the
	 * answer is always true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as cellular, so the
	 * ringtone option is hidden only when the device reports no radio.
	 */
	private boolean isCellularPhone() {
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (for example an empty
	 * list). The playlist's playback state name and current index are saved too. commit() writes
	 * synchronously, since this runs from onPause.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playbackState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	// Hands the freshly loaded playlist to the service, keeping the service's current track selected.
	private void syncWithService(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds a list equal to the activity's current one, the
				// index is left as it is. When the service list no longer matches the incoming
				// one, the method returns without handing it over.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Example: the service index is 4, but row 4 is no longer the playing item.
					// The playing item is then looked up in the new list, first by identity and
					// then by uri. A result of -1 fails isValidIndex, and the new list keeps its
					// own index.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the service's state so the rows reflect whether the shared track is
				// playing or paused.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Callers may run off the main thread, so the dialog work is posted to the handler. The task
	 * and pending-item fields are cleared at once, so a cancel arriving later has nothing left to
	 * cancel. Artist, album and year are always blanked on this path.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 streamInfo) {
		this.trackInfoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio230332.this.removeDialog(3);
					String trackInfoShoutcast;
					// Only real stream data fills the listener and bitrate summary.
					// TrackInfo2.empty() or null shows the title alone and hides that section.
					if (streamInfo != null && streamInfo != TrackInfo2.empty()) {
						final String lineSeparator = System.getProperty("line.separator");
						// A non-empty song title follows the title after a blank line:
						// title, separator, separator, song title.
						Audio230332.this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
						// A non-zero status selects the "online" string. Each of the five parts is
						// then separated by the platform line separator.
						trackInfoShoutcast = new StringBuilder()
								.append(Audio230332.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
								.append(lineSeparator)
								.append(Audio230332.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
								.append(lineSeparator)
								.append(Audio230332.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
								.append(lineSeparator)
								.append(Audio230332.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
								.append(lineSeparator)
								.append(Audio230332.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)))
								.toString();
					}
					else {
						Audio230332.this.trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					Audio230332.this.trackInfoShoutcast = trackInfoShoutcast;
					Audio230332.this.trackInfoArtist = "";
					Audio230332.this.trackInfoAlbum = "";
					Audio230332.this.trackInfoYear = "";
					Audio230332.this.trackInfoDescription = item.description;
					Audio230332.this.trackInfoScrollY = 0;
					Audio230332.this.showingTrackInfo = true;
					Audio230332.this.showDialog(2);
					Audio230332.this.differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Returns true only for a non-null string that differs from lastBadHtml. A null string gives
	 * false.
	 */
	private boolean differsFromLastBad(final String s) {
		return s != null && !s.equals(this.lastBadHtml);
	}

	/**
	 * Play hands the activity's list to the service and starts the current index, or 0 without a
	 * list, even when the service was on another list. Pause and stop go straight to the service.
	 * Prev and next drive the service only while the playlist is active, and otherwise just move
	 * the local cursor and redraw the rows.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					eventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (this.isPlaylistActive()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (this.isPlaylistActive()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
					if (adapter2 != null) {
						adapter2.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The toggle reads the stored mode rather than the playlist field, so the
				// persisted choice decides the next state.
				if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				final Playlist.RepeatMode loadRepeatMode = this.loadRepeatMode();
				switch (loadRepeatMode) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public final void onItemClick(final int n) {
		if (n < 0) {
			return;
		}
		this.playTrack(n);
		eventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(final ContextMenu contextMenu, final int n) {
		if (this.playlist != null && this.playlist.isValidIndex(n)) {
			final AudioItem item = this.playlist.getItem(n);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.showRingtoneOption && this.isCellularPhone()) {
				contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.showNotificationOption) {
				contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.showAlarmOption) {
				contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.showShareOption) {
				contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId != -1) {
			final int groupId = menuItem.getGroupId();
			if (groupId != 6) {
				Intent shareIntent = null;
				switch (groupId) {
				case 1:
					if (this.showRingtoneOption) {
						if (this.canWriteSettings()) {
							this.requestStorageThenSet(1, itemId);
							return true;
						}
						this.requestWriteSettingsThenSet(1, itemId);
						return true;
					}
					break;
				case 2:
					if (this.showNotificationOption) {
						if (this.canWriteSettings()) {
							this.requestStorageThenSet(2, itemId);
							return true;
						}
						this.requestWriteSettingsThenSet(2, itemId);
						return true;
					}
					break;
				case 3:
					if (this.showAlarmOption) {
						if (this.canWriteSettings()) {
							this.requestStorageThenSet(3, itemId);
							return true;
						}
						this.requestWriteSettingsThenSet(3, itemId);
						return true;
					}
					break;
				case 4:
					if (this.showShareOption) {
						if (this.playlist != null) {
							final AudioItem selected = this.playlist.getItem(itemId);
							if (selected != null) {
								// Uses the same text as the "listening to" line, falling back to
								// the accent-colour label when formatNowPlaying yields an empty
								// string.
								final String text = this.formatNowPlaying(selected);
								final String shareText = text.length() == 0
										? this.getString(R.string.listening_to, AppColors.getLabel(this, this.accentColor))
										: text;
								shareIntent = new Intent("android.intent.action.SEND");
								shareIntent.setType("text/plain");
								shareIntent.putExtra("android.intent.extra.TEXT", shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							this.startActivity(shareIntent);
							return true;
						}
					}
					break;
				default:
					switch (groupId) {
					case 11:
						if (this.playlist != null) {
							final AudioItem selected = this.playlist.getItem(itemId);
							if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
								// Group 11 downloads with the third argument true and group 12
								// with it false, matching the AUTOPLAY extra each sends when the
								// cache service is not bound and must be started by intent
								// instead.
								if (this.cacheService != null) {
									this.cacheService.download(selected.uri, false, true);
									break;
								}
								final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", selected.uri);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
								this.startService(intent);
								break;
							}
						}
						return true;
					case 12:
						if (this.playlist != null) {
							final AudioItem selected = this.playlist.getItem(itemId);
							if (selected != null && selected.isCacheable() && !selected.type.isLive()) {
								if (this.cacheService != null) {
									this.cacheService.download(selected.uri, false, false);
									return true;
								}
								final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", selected.uri);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
								this.startService(intent);
								return true;
							}
						}
						return true;
					case 13:
						// Cancelling a download needs the bound cache service; there is no intent
						// path as there is for download and delete.
						if (this.playlist != null && this.cacheService != null) {
							final AudioItem selected = this.playlist.getItem(itemId);
							if (selected != null) {
								this.cacheService.cancelDownload(selected.uri);
								return true;
							}
						}
						return true;
					case 14:
					case 15:
						// Groups 14 and 15 both play the row and then fall through to the
						// analytics calls below.
						this.playTrack(itemId);
						break;
					case 16:
						// Pause (16) and stop (17) reach the service only when the row is the
						// current item of the active list. For other rows they do nothing but
						// still report the event handled.
						if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
							return true;
						}
						return true;
					case 17:
						if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
							return true;
						}
						return true;
					case 18:
						if (this.audioService != null && this.playlist != null) {
							int changed = 0;
							// Rewinds the playing row to 0 and resets its cache version to 0. For
							// other rows only the version is reset, and only while the cache
							// service is bound. The rows are redrawn only when something changed.
							if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
								this.audioService.startIndex = 0;
								this.audioService.setAutoPlay(false);
								this.audioService.seekTo(0);
								if (this.cacheService != null) {
									this.cacheService.setItemVersion(this.playlist.getUri(itemId), 0);
								}
								changed = 1;
							}
							else if (this.cacheService != null) {
								this.cacheService.setItemVersion(this.playlist.getUri(itemId), 0);
								changed = 1;
							}
							if (changed != 0) {
								final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						return true;
					case 19:
						if (this.playlist != null) {
							final AudioItem selected = this.playlist.getItem(itemId);
							if (selected != null) {
								if (this.cacheService != null) {
									// Deletion uses the bound cache service when there is one and
									// otherwise starts it with a DELETE intent for the uri.
									this.cacheService.deleteCachedFile(selected.uri);
									return true;
								}
								final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", selected.uri);
								this.startService(intent);
								return true;
							}
						}
						return true;
					default:
						return super.onContextItemSelected(menuItem);
					}
					eventName();
					this.getActivityTitleForAnalytics();
					return true;
				}
			}
			else if (this.playlist != null) {
				final AudioItem selected = this.playlist.getItem(itemId);
				if (selected != null) {
					selected.type.isLive();
					this.pendingItem = selected;
					this.showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Request 50 comes back from the write-settings screen. Granted, the flow continues to the
		// storage step with the stored code and index. Denied, the pending values are reset to -1.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
					this.requestStorageThenSet(this.pendingRequestCode, this.pendingItemIndex);
				}
			}
			else {
				this.pendingRequestCode = -1;
				this.pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio230332_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The list of parent activity class names comes from the resource array.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The banner goes into contentAdLayout, the same container onCreate loads into.
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Audio230332.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(final Bundle bundle) {
		// The superclass call comes first because it is expected to set the content view (see
		// setContentView below), which every findViewById here depends on.
		super.onCreate(bundle);
		this.setToolbarTitle(R.string.Audio230332_activity_title);
		// The controls stub is inflated in place. NO_ID keeps the stub's own id, so
		// onToolbarSwatchReady can find the inflated bar as R.id.music_controls.
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
		if (imageButton2 != null) {
			imageButton2.setOnClickListener(this);
		}
		final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton3 != null) {
			imageButton3.setOnClickListener(this);
		}
		final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (imageButton4 != null) {
			imageButton4.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.accentColor == -1) {
			this.accentColor = AppColors.getDefaultColor(this);
		}
		boolean restoringTrackInfo;
		// A non-null bundle means recreation. A saved pendingItem forces a track-info restore even
		// when the dialog itself was not yet showing.
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		// Auto-play of the first track is allowed only on a fresh creation, never after rotation
		// or process restore.
		this.initialLoad = (bundle == null);
		// When the manager is idle, an expandable list is loaded from file, and a fixed list is
		// built straight from the four resource arrays and shown at once. When the manager is
		// already busy, only the expandable flags are set and the refresh animation resumes; the
		// running job's broadcast delivers the list.
		if (!Audio230332_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio230332_track_types, R.array.Audio230332_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours. While the info dialog is showing or being restored, 0
				// is passed instead.
				this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio230332/playlist_712534_617121_230332";
				final Playlist.PlaylistExpander withResources = playlistExpander.fromResources(this, R.array.Audio230332_track_files, R.array.Audio230332_track_titles, R.array.Audio230332_track_descriptions, R.array.Audio230332_track_types);
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = this.loadShuffleMode();
				withResources.repeatMode = this.loadRepeatMode();
				withResources.className = this.getClass().getName();
				this.playlist = withResources.build();
				this.refreshList();
			}
		}
		else {
			if (bundle == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio230332_track_types, R.array.Audio230332_track_files);
			}
			if (Audio230332_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
		// screen.
		this.setVolumeControlStream(3);
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyToolbarColor to take the colour from the toolbar theme.
		// onToolbarSwatchReady later calls it again with the real colour.
		this.applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case 2:
			// The inflated view is kept in a field because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialogInterface, final int which) {
					Audio230332.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					Audio230332.this.showingTrackInfo = false;
				}
			}).create();
		case 3:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					// Cancelling removes dialog 3 only when a fetch task is still held.
					if (Audio230332.this.trackInfoTask != null) {
						Audio230332.this.trackInfoTask.cancel(true);
						Audio230332.this.trackInfoTask = null;
						Audio230332.this.pendingItem = null;
						Audio230332.this.removeDialog(3);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.blinkTimer.stop();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback snapshot are saved on every pause, so the next
		// refreshList scrolls back to the same row.
		this.savePlaylistState();
		this.retaining = false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingItemIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingItemIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsSound(this.pendingItemIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus playlistStatus = Audio230332_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
			if (viewById != null) {
				this.trackInfoScrollY = viewById.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * The bind is guarded by both flags so repeated onStart calls do not bind twice. bindRequested
	 * is reset only in onStop after unbinding.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The player type is re-read from PodcastPreferences on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache bind is guarded only by cacheBound, so a start before the previous cache bind
		// connects may request it again.
		if (!this.cacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null. onStop unregisters
		// them and nulls the fields, so each start registers them exactly once.
		if (this.audioReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.registerReceiver(this.audioReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter intentFilter2 = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
			intentFilter2.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
			intentFilter2.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, intentFilter2);
			}
		}
		if (this.playlistReceiver == null) {
			final IntentFilter intentFilter3 = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter3.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter3.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter3.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter3.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.broadcast.ERROR");
			intentFilter3.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, intentFilter3);
			}
		}
		// Fills the player controls from the service. Before the connection completes this only
		// disables the seek bar, and onServiceConnected repeats it.
		this.updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable lists are saved unless the manager is already saving or expanding. The sync
		// task is cancelled before the services are unbound, since it reads both of them.
		if (this.playlistExpandable && !Audio230332_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}
		if (this.serviceBound) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.audioReceiver != null) {
			this.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Cached views are dropped so updateSeekBar and setTrackTitle look them up again after a
		// restart.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int color) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.swatchColor);
			}
		}
		this.applyToolbarColor(color);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text; scrolling before that would have no content height to move
							// through.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio230332.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == 3) {
			// Live streams fetch metadata, unless differsFromLastBad is false for the uri; then
			// the info dialog opens at once with TrackInfo2.empty(). Other items are read through
			// an asset or file processor. Dialog 3 stays up until a callback removes it.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (this.differsFromLastBad(item.uri)) {
						this.pendingItem = item;
						// The stream task reports the parsed metadata to showTrackInfo, and
						// reports progress with a status code. Statuses 2, 3 and 4 store the
						// fetched html in lastBadHtml.
						final StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoTask.Listener() {
							@Override
							public final void onTrackInfo(final TrackInfo2 streamInfo) {
								Audio230332.this.showTrackInfo(item, streamInfo);
							}

							public final void onStreamMetadataTaskProgress(final String url, final String html, final int attempt, final int status) {
								if (status == 2 || status == 3 || status == 4) {
									Audio230332.this.lastBadHtml = html;
								}
							}
						});
						this.trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
						return;
					}
					this.showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				this.pendingItem = item;
				final TrackInfoTask.Listener audioProcessorCallbacks = new TrackInfoTask.Listener() {
					@Override
					public final void onTrackInfo(final TrackInfo2 result) {
						this.audioProcessorFinished(result, 0);
					}

					@Override
					public final void onTrackInfoError(final String source, final Exception e) {
						this.audioProcessorFinished(null, -1);
					}

					private void audioProcessorFinished(final TrackInfo2 result, final int status) {
						Audio230332.this.removeDialog(3);
						// Status 0 is the success path. A null or empty result falls back to the
						// clicked item's own fields, while the description always comes from the
						// clicked item.
						if (status == 0) {
							final boolean hasTags = result != null && result != TrackInfo2.empty();
							Audio230332.this.trackInfoTitle = hasTags ? result.title : item.title;
							Audio230332.this.trackInfoArtist = hasTags ? result.artist : item.artist;
							Audio230332.this.trackInfoAlbum = hasTags ? result.album : item.album;
							Audio230332.this.trackInfoYear = hasTags ? result.year : item.year;
							Audio230332.this.trackInfoShoutcast = "";
							Audio230332.this.trackInfoDescription = item.description;
							Audio230332.this.trackInfoScrollY = 0;
							Audio230332.this.showingTrackInfo = true;
							Audio230332.this.showDialog(2);
						}
						else {
							Audio230332.this.showToast(Audio230332.this.getString(R.string.error_could_not_get_selected_item));
						}
						Audio230332.this.trackInfoTask = null;
						Audio230332.this.pendingItem = null;
					}
				};
				// Assets are opened as file descriptors under the playlist folder when it is
				// non-empty. Folder "tones" and uri "a.mp3" give "tones/a.mp3". An open failure
				// clears the fetch state and posts the error toast.
				if (item.isAsset()) {
					final AssetInfoTask assetProcessor = new AssetInfoTask(audioProcessorCallbacks);
					this.trackInfoTask = assetProcessor;
					try {
						final String uri = item.uri;
						final String folder = this.playlist != null ? this.playlist.folder : null;
						final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetProcessor.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					}
					catch (IOException ex) {
						ex.printStackTrace();
						this.trackInfoTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Audio230332.this.removeDialog(3);
									Audio230332.this.showToast(Audio230332.this.getString(R.string.error_could_not_get_selected_item));
								}
							});
						}
						return;
					}
				}
				final FileInfoTask fileProcessor = new FileInfoTask(audioProcessorCallbacks);
				this.trackInfoTask = fileProcessor;
				fileProcessor.execute(new String[] { item.uri });
				return;
			}
			// Reached when dialog 3 opens with no pending item. The posted runnable removes the
			// dialog after the prepare step has finished.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio230332.this.removeDialog(3);
						Audio230332.this.showToast(Audio230332.this.getString(R.string.error_could_not_get_selected_item));
					}
				});
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean isHandled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This item only shows a "no current track" toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isHandled = true;
				break;
			case R.id.refresh:
				// The list position is saved before expanding, so refreshList can restore it when
				// PLAYLIST_EXPANDED arrives.
				savePlaylistState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				isHandled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					isHandled = true;
					break;
				}
				isHandled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					isHandled = true;
					break;
				}
				isHandled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					isHandled = true;
					break;
				}
				isHandled = false;
				break;
			case R.id.share:
				String nowPlaying = "";
				// The share text prefers the service's title (unless it is the "no track"
				// placeholder) plus the uri when hasUrl() is true. Without a track it uses the
				// playlist's current item, and if the text is still empty it uses the accent-name
				// fallback.
				if (this.audioService != null && this.audioService.isPrepared()) {
					String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					nowPlaying = this.formatNowPlaying(this.playlist.getCurrentItem());
				}
				String shareText = nowPlaying.length() == 0
						? this.getString(R.string.listening_to, AppColors.getLabel(this, this.accentColor))
						: nowPlaying;
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(shareIntent);
				isHandled = true;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				isHandled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				isHandled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					// Stop is reported handled even when no service is bound.
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				isHandled = true;
				break;
			default:
				isHandled = false;
				break;
		}
		if (!isHandled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem selectedItem = shuffleSubMenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = this.loadRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatItem = repeatSubMenu.findItem(id);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share stays only as an always-shown action and is otherwise
		// removed. Refresh exists only for expandable playlists.
		if (this.shareAsAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			// The refresh item is kept so start/stopRefreshAnimation can expand or collapse its
			// action view. A pending progressWhenReady starts the animation now.
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// n stays 1 when a service is bound and either has no list or its list matches the
				// activity's previous list. It is computed before the list is replaced, so it
				// decides whether the new list is pushed to the service.
				int n = 1;
				if (Audio230332.this.audioService == null || (Audio230332.this.audioService.getPlaylist() != null && !Audio230332.this.audioService.getPlaylist().matches(Audio230332.this.playlist))) {
					n = 0;
				}
				final Playlist.RepeatMode loadRepeatMode = Audio230332.this.loadRepeatMode();
				final Playlist.ShuffleMode loadShuffleMode = Audio230332.this.loadShuffleMode();
				// getCurrentPlaylist hands over the list the manager produced. The stored shuffle and
				// repeat modes then override whatever modes came with it, so the user's last
				// choice wins over the saved file.
				final Playlist takePlaylist = Audio230332_PlaylistManager.getCurrentPlaylist();
				if (takePlaylist != null) {
					Audio230332.this.playlist = takePlaylist;
					Audio230332.this.playlist.repeatMode = loadRepeatMode;
					Audio230332.this.playlist.shuffleMode = loadShuffleMode;
					Audio230332.this.syncWithService(Audio230332.this.playlist);
					Audio230332.this.refreshList();
					Audio230332.this.updateShuffleIndicator(Audio230332.this.loadShuffleMode());
					Audio230332.this.updateRepeatIndicator(Audio230332.this.loadRepeatMode());
					// The adopted list is written back through the manager, which saves it with
					// the overriding modes.
					Audio230332.this.savePlaylist();
					if (n != 0) {
						Audio230332.this.audioService.setPlaylist(Audio230332.this.playlist);
						Audio230332.this.audioService.startIndex = 0;
					}
					Audio230332.this.updateSeekBar();
					// After a reload, a paused service that plays this list gets the blinking time
					// label again.
					if (Audio230332.this.audioService != null && Audio230332.this.isPlaylistActive() && Audio230332.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio230332.this.blinkTimer != null) {
							Audio230332.this.blinkTimer.start();
						}
					}
				}
				return;
			}
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio230332.this.expandPlaylist();
				return;
			}
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				int n2 = 1;
				if (Audio230332.this.audioService == null || (Audio230332.this.audioService.getPlaylist() != null && !Audio230332.this.audioService.getPlaylist().matches(Audio230332.this.playlist))) {
					n2 = 0;
				}
				final Playlist.RepeatMode loadRepeatMode2 = Audio230332.this.loadRepeatMode();
				final Playlist.ShuffleMode loadShuffleMode2 = Audio230332.this.loadShuffleMode();
				final Playlist takePlaylist2 = Audio230332_PlaylistManager.getCurrentPlaylist();
				if (takePlaylist2 != null) {
					Audio230332.this.playlist = takePlaylist2;
					Audio230332.this.playlist.repeatMode = loadRepeatMode2;
					Audio230332.this.playlist.shuffleMode = loadShuffleMode2;
					Audio230332.this.syncWithService(Audio230332.this.playlist);
					Audio230332.this.refreshList();
					Audio230332.this.updateShuffleIndicator(Audio230332.this.loadShuffleMode());
					Audio230332.this.updateRepeatIndicator(Audio230332.this.loadRepeatMode());
					if (n2 != 0) {
						Audio230332.this.audioService.setPlaylist(Audio230332.this.playlist);
						Audio230332.this.audioService.startIndex = 0;
					}
				}
				// The animation stops even when the manager produced no playlist.
				Audio230332.this.stopRefreshAnimation();
				return;
			}
			if (!"com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR broadcasts reach this point. An ERROR_EXPANDING status stops the
				// refresh animation; a missing status does nothing, and an unknown name makes
				// valueOf throw.
				final String stringExtra = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
				if (stringExtra != null) {
					switch (PlaylistStatus.valueOf(stringExtra)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						Audio230332.this.stopRefreshAnimation();
						return;
					default:
						return;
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
	 * Registered in onStart for state, now-playing text, position, track-change and error
	 * broadcasts from the audio service. It drops all of them while the service is on another
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio230332.this.isPlaylistActive()) {
				return;
			}
			if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
				intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title and the pause button right away and resets
					// time and seek bar to zero before playback actually starts.
					case Preparing:
						if (Audio230332.this.audioService != null) {
							Audio230332.this.setTrackTitle(Audio230332.this.audioService.getNowPlayingText());
						}
						Audio230332.this.updatePlayPause(true);
						if (Audio230332.this.blinkTimer != null && Audio230332.this.currentTimeView != null) {
							Audio230332.this.blinkTimer.stop();
							// Every state except Paused stops the blink and forces the label
							// visible, so it is never left hidden halfway through a blink.
							Audio230332.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (Audio230332.this.seekBar != null) {
							Audio230332.this.seekBar.setProgress(0);
						}
						Audio230332.this.setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (Audio230332.this.seekBar == null) {
							Audio230332.this.seekBar = (SeekBar) Audio230332.this.findViewById(R.id.seekbar);
						}
						if (Audio230332.this.seekBar != null) {
							Audio230332.this.seekBar.setProgress(0);
						}
						Audio230332.this.setCurrentTimeText("0:00");
						Audio230332.this.updatePlayPause(false);
						if (Audio230332.this.blinkTimer != null && Audio230332.this.currentTimeView != null) {
							Audio230332.this.blinkTimer.stop();
							Audio230332.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop, a real title is blanked, and the "no track" placeholder is left
						// as it is.
						if (Audio230332.this.statusText != null && !Audio230332.this.statusText.equals(Audio230332.this.getString(R.string.no_track))) {
							Audio230332.this.setTrackTitle("");
						}
						break;
					case Playing:
						// Playing goes through updateSeekBar, which sets the new duration and
						// restarts the once-a-second progress loop.
						Audio230332.this.updateSeekBar();
						Audio230332.this.updatePlayPause(true);
						if (Audio230332.this.blinkTimer != null && Audio230332.this.currentTimeView != null) {
							Audio230332.this.blinkTimer.stop();
							Audio230332.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						Audio230332.this.updatePlayPause(false);
						if (Audio230332.this.blinkTimer != null) {
							Audio230332.this.blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// After any state change all rows are redrawn, so per-row play and pause marks
				// follow the service.
				RecyclerView.Adapter adapter = Audio230332.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio230332.this.seekBar != null) {
					// A missing extra moves the bar to 0.
					int seekPosition = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
					Audio230332.this.seekBar.setProgress(seekPosition);
					Audio230332.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" placeholder. Non-empty text arriving while the
				// service is stopped and a real title is shown is blanked, so a stopped player
				// does not show a title again.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (Audio230332.this.audioService != null && Audio230332.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& Audio230332.this.statusText != null
							&& !Audio230332.this.statusText.equals(Audio230332.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = Audio230332.this.getString(R.string.no_track);
				}
				Audio230332.this.setTrackTitle(nowPlayingText);
				return;
			}
			if (!"com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)
					&& "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
				// The error message replaces the title line. A broadcast without a message changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio230332.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Runs off the main thread and reconciles cache entries with playback for every row of the
	 * activity's list. It clears flags whose cached file is gone or whose cache is disabled,
	 * starts downloads for queued rows when auto-download is on, and sets the current item's
	 * state. It returns whether anything changed, and onPostExecute redraws the rows in that case.
	 */
	final class PlaybackSyncTask extends AsyncTask {
		Audio230332 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && this.activity.cacheService != null) {
				boolean storageAvailable = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean active = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					AudioItem activeItem = active ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = this.activity.playlist.size();
					changed = false;
					// The loop checks isCancelled() before every row, so a cancel from onStop ends
					// the pass between rows.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.matches(activeItem);
							if (this.activity.cacheService.contains(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								// A flag stays set only when caching is enabled and the cached
								// file exists.
								if (cacheItem.flagged && !(storageAvailable && this.activity.hasCachedFile(uri))) {
									this.activity.cacheService.setFlag(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLive()) {
										this.activity.cacheService.download(audioItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
									this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The active current item becomes STREAMING or PLAYING while playing,
							// or PAUSED while paused. In any other state the entry is left
							// unchanged and no change is counted.
							if (active && isCurrent) {
								CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								this.activity.cacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the stale-flag cleanup runs, and playback
					// states are left as they are.
					int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).flagged && !(storageAvailable && this.activity.hasCachedFile(uri))) {
								this.activity.cacheService.setFlag(uri, false);
								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService service = this.activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean value = (Boolean) result;
			// A cancelled task or an unchanged pass leaves the list as it is, and a missing
			// recycler is skipped.
			if (!isCancelled() && value && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
