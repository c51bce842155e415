/*
 * Shows a list of audio tracks above a bar of playback controls, and plays them through a bound
 * AudioService while a bound AudioCacheService keeps per-file cache state. A fixed list is built
 * at once from four resource arrays. An expandable list is loaded, expanded and saved in the
 * background by Audio230359_PlaylistManager, which shares the list object through its static
 * current-playlist slot and reports back by broadcasts. Play, pause, seek and step commands reach
 * the service as intents, and its state broadcasts come back through AudioServiceReceiver to drive
 * the seek bar, title and buttons. The context menu offers track info, sharing and setting a track
 * as a ringtone, notification or alarm sound; setting a sound passes the write-settings step and
 * then the storage permission step first. Services are bound and receivers registered in onStart,
 * and all of them are released in onStop.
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
import android.support.v4.view.MenuItemCompat;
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
 * This activity displays the list of tracks to play
 */
public class Audio230359 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable passes it
	 * this activity and a fixed style name.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	// Bound audio service
	private AudioService audioService;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;

	// Request code saved before requesting permissions
	private int pendingRequestCode = -1;
	/**
	 * Holds the list position to set as a sound while a permission dialog or the system settings
	 * screen is open. It pairs with pendingRequestCode, and both go back to -1 once the request is
	 * carried out or dropped. onActivityResult resumes only when both differ from -1.
	 */
	private int pendingArg = -1;

	// Sound player service
	private boolean serviceBound = false;
	private PlayerType streamType = PlayerType.STREAM;

	// Saved playlist
	private Playlist playlist;

	// Saved cache service
	private AudioCacheService cacheService;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * -1 means no color has been chosen yet; onCreate then takes the app's default color, and the
	 * share paths use it to look up the fallback label.
	 */
	int themeColor = -1;

	// UI state
	private String statusText;
	private boolean playlistExpandable;
	/**
	 * True only for a launch without saved state. It is consumed at most once, by whichever of
	 * onServiceConnected or refreshList first has both a playlist and a service.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Set when the refresh spinner is asked for before the refresh menu item exists.
	 * onCreateOptionsMenu replays the request, and the flag survives recreation through the saved
	 * bundle.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for an
	 * expandable playlist.
	 */
	private boolean needRefreshAction;

	// Seek bar controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	// Pending load task
	private LoadTask pendingLoad;

	// Pending background task to synchronize cache state with playlist state
	private Audio230359.CacheSyncTask cacheSyncTask;

	// Toolbar color used as background of the music controls
	private int toolbarColor;

	// Color for text labels
	private int accentColor = -536870913;
	/**
	 * Both colors start from the same fixed value until applyToolbarColors replaces them. onCreate
	 * calls it with -1 (use the toolbar theme), and onToolbarSwatchReady calls it with the
	 * toolbar's accent.
	 */
	private int inactiveColor = -536870913;

	// Track info for dialog box, dialog box drawing flag, and async task to retrieve track info
	AudioItem pendingTrack;
	/**
	 * The background task fetching info for the progress dialog (id 3). It is cancelled when that
	 * dialog is cancelled or the activity is destroyed, and showTrackInfo clears it once a result
	 * arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Set just before the info dialog (id 2) is shown and cleared by its OK button or by
	 * cancelling it. onPrepareDialog fills the view only while this is true, and it is saved and
	 * restored with the instance state.
	 */
	boolean showingTrackInfo;
	/**
	 * isNewBadHtml compares a stream's URI against this value; a live item whose URI equals it
	 * skips the network request and gets an info dialog without stream statistics.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * onSaveInstanceState captures this from the dialog's scroll view and onPrepareDialog
	 * reapplies it after layout, so a recreated info dialog reopens at the same place.
	 * showTrackInfo resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	/**
	 * The dialog texts filled by applyTrackInfo and saved across recreation. Artist, album and
	 * year are always set to empty strings there, so their rows stay hidden unless a restored
	 * bundle holds other values.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Flag to keep track of whether cache service is bound
	private boolean cacheBound;

	// Flag to keep track of whether service is bound or a bind request is issued
	private boolean bindRequested = false;

	// Flags to tell what features to show in menu
	private boolean ringtoneEnabled = true;
	/**
	 * Each of these flags is checked both when the context menu is built and again when an entry
	 * is picked, so a disabled action is ignored even if its group id arrives.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;

	// Flag indicating whether the Share menu item should be in the action bar
	private boolean shareInMenu = false;

	// Blinker for current time text
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// blinkVisible starts false, so the first tick hides the current time and the next one
			// shows it again. Ticks do nothing until currentTimeView has been looked up.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	// Handler for posting track info results to the UI thread
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	// Toast reused for mode change messages
	private Toast toast = null;

	/**
	 * connection with the service
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Runs when the bind from onStart or playTrack completes. It stores the service, syncs the
		// seek bar and starts the blink if the service is paused. It then reconciles the two
		// playlists, runs a pending autoplay, and redraws the shuffle and repeat icons from
		// preferences.
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			//get service
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// If we have a playlist, update the audio service
			if (playlist != null && audioService != null) {
				// But first get current playlist from audio service
				Playlist serviceList = audioService.getPlaylist();
				// A non-empty service list that matches ours is adopted, so its current track and
				// state are shown as they are. A non-empty list that does not match leaves both
				// sides unchanged. Only a missing or empty service list is replaced by the saved
				// one.
				if (serviceList != null && serviceList.size() != 0) {
					// If the two queues are the same
					if (playlist.matches(serviceList)) {
						// Use the service playlist
						playlist = serviceList;
						// Each time this activity hands a list to the service or adopts one, it
						// resets startIndex to 0 and turns autoplay off in the same pair.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// The adapter is pointed at the service's own list object, so the rows
						// reflect the index the service moves.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					// If service playlist is not set or is empty, use saved playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// If we need to autoplay, do it unless this list is already playing or paused
				if (pendingAutoPlay) {
					// Track 0 is started only when the service is stopped, or when it is paused on
					// a different list. A paused copy of this same list is left for the user to
					// resume, and a list that is already playing is not interrupted. The flag is
					// cleared whatever the outcome, so autoplay fires at most once.
					boolean isSame = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !isSame)) {
						playTrack(0);
					}
					pendingAutoPlay = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is reset here; the audioService field keeps its reference and is
			// set to null only in onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * connection with the cache service
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			//get service
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			// As soon as the connection exists, the cache service is given this activity's own
			// cache file name through requestSave.
			cacheBound = true;
			cacheService.requestSave("Audio230359_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;

			// Dropping the pending load on disconnect means no load result is later matched
			// against a service that is gone.
			pendingLoad = null;
		}
	};

	/**
	 * Create string for playlist content to share
	 * @param item AudioItem to describe in text
	 * @return String for share text
	 */
	private String buildListeningText(AudioItem item) {
		// result stays empty for a null item, or for an item with neither title nor uri, but it is
		// still wrapped by the listening_to string at the end.
		String result = "";

		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one detail exists. The details appear
				// in artist, album, year order and are joined by ", ". Example: title "Song",
				// artist "X", no album, year "Y" gives "Song (X, Y)"; no artist, album "B" and
				// year "Y" give "Song (B, Y)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = itemTitle + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					}
					else if (!hasAlbum) {
						// Reached with neither artist nor album, so the enclosing check guarantees
						// the year is present and it is the only detail.
						if (hasYear) {
							details += year;
						}
					}
					else {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}
					itemTitle = details + ")";
				}

				// For a URL-backed item, the uri follows the formatted title after a space. Items
				// without a URL share only the title text.
				if (item.hasUrl()) {
					result = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
				}
				else {
					result = itemTitle;
				}
			}
			else {
				// With no title, the raw uri is the whole description, and no details or
				// parentheses are added.
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Request a permission, show dialog box with explanation first if needed
	 */
	private void requestPermissionAndSet(int requestCode, int arg) {
		// Save request and argument codes
		pendingRequestCode = requestCode;
		pendingArg = arg;

		// Writing the sound file needs external storage permission. When it is missing, either a
		// rationale dialog leads to the system request or the request is made directly. In both
		// cases the answer arrives in onRequestPermissionsResult with the same request code, which
		// reads the position back from pendingArg.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; after the user
				// sees the explanation, try again to request the permission.
				showChoiceDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// showChoiceDialog gives both buttons this same listener, so the
								// which value tells them apart. Only OK continues to the system
								// request, using the saved code. Cancel and any other button drop
								// the pending request.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio230359.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// No action
										pendingRequestCode = -1;
										pendingArg = -1;
										break;
									default:
										// No action
										pendingRequestCode = -1;
										pendingArg = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// No action
								pendingRequestCode = -1;
								pendingArg = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						requestCode);
			}
		}
		else {
			// Permission already granted, set the sound
			switch (requestCode) {
				// Request codes 1, 2 and 3 map to sound types 1, 2 and 4 (ringtone, notification,
				// alarm), the only values getTypeName accepts. An unknown code sets nothing but
				// still clears the pending codes.
				case 1:
					setAsSound(arg, 1);
					break;
				case 2:
					setAsSound(arg, 2);
					break;
				case 3:
					setAsSound(arg, 4);
					break;
				default:
					break;
			}
			// Clear codes
			pendingRequestCode = -1;
			pendingArg = -1;
		}
	}

	/**
	 * Load playlist file in background if file needs reloading
	 * @param maxAgeMillis Maximum age of playlist in milliseconds before it needs reloading
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		// Load saved playlist
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.action.LOAD",
				null, this, Audio230359_PlaylistManager.class);
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
		// PlaylistManagerReceiver expand the list from resources instead. onCreate passes 0 while
		// track info state is being restored and 86400000 ms (24 hours) otherwise; onRestart
		// passes 86400000 ms.
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
				"Audio230359_playlist.json");
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fill dialog box data about a track
	 * @param item Audio item with local information
	 * @param info TrackInfo2 object with information retrieved from the web
	 */
	private void applyTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcastText;
		// Both null and a result equal by reference to TrackInfo2.empty() lead to a
		// title-and-description-only dialog with no stream section.
		if (info != null && info != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			// Format track title
			if (info.getSongTitle().length() > 0) {
				// Example: item title "Radio" and stream song title "Song" give "Radio", two line
				// separators, then "Song". An empty stream title leaves just the item title.
				trackInfoTitle = item.title + separator + separator + info.getSongTitle();
			}
			else {
				// No Metadata
				trackInfoTitle = item.title;
			}

			// Status
			String statusText;
			// Any nonzero status counts as online; only 0 reads as offline.
			if (info.status != 0) {
				// Online
				statusText = getString(R.string.metadata_status_online);
			}
			else {
				// Offline
				statusText = getString(R.string.metadata_status_offline);
			}

			// Current listeners
			String listenersText =
					getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + separator;
			String peaksText =
					getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
			String maxText =
					getString(R.string.metadata_max_listeners, info.maxListeners) + separator;

			// Bitrate
			String bitrateText = getString(R.string.metadata_bitrate, info.bitrate);

			// The stream block is the status line, then the current/unique, peak and max listener
			// lines, each of which already ends in a separator, and the bitrate last with no
			// trailing separator.
			shoutcastText = statusText + separator
					+ listenersText + peaksText + maxText + bitrateText;
		}
		else {
			// use only track title and description
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// The artist, album and year fields are blanked on every call, so onPrepareDialog hides
		// those three rows. The description always comes from the local item, never from the web
		// result.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Show dialog box with track info, posted to the UI thread
	 * @param item AudioItem with basic information
	 * @param info TrackInfo2 object with new information from the web
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Clearing the task and track first means that a later onSaveInstanceState or
		// progress-dialog cancel no longer treats the request as running.
		pendingTask = null;
		pendingTrack = null;

		final Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// First remove spinning dialog box, if there is one
					removeDialog(3);

					// Show info dialog box
					applyTrackInfo(item, info);
					// The order matters. The progress dialog (3) is removed first, and the texts
					// are filled and the flag set before showDialog(2), because onPrepareDialog
					// draws only while showingTrackInfo is true and reads these fields.
					trackInfoScrollY = 0;
					// Set drawing flag
					showingTrackInfo = true;
					// Show dialog
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Update shuffle mode button
	 * @param shuffleMode
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton)findViewById(
				R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE only switches the tint to the accent color and keeps the current drawable.
			// SEQUENTIAL and any other mode reset the drawable and use the inactive tint.
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(
							accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set shuffle mode in playlist, audio service, and preferences
	 * @param mode Shuffle mode selected
	 * @param message Message to show in toast
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Set playlist shuffle mode
		if (playlist != null) {
			// The activity's list is changed first and reshuffled when shuffling is turned on.
			// Turning shuffle off only changes the mode and keeps the current order.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle playlist contents
				playlist.shuffle();
			}
		}

		// Playlist to set
		Playlist playlistToSet = null;
		// Set audio service shuffle mode
		if (audioService != null) {
			playlistToSet = audioService.getPlaylist();
		}
		if (playlistToSet != null) {
			playlistToSet.shuffleMode = mode;
			// The service's list is reshuffled only if its order differs from the activity's
			// freshly shuffled list, or if the activity has no list at all.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// If playlist already has the same order, don't shuffle again
				if ((playlist != null)? !playlistToSet.hasSameOrder(playlist) : true) {
					// Shuffle playlist contents
					playlistToSet.shuffle();
				}
			}
		}

		// Update shuffle mode icon
		updateShuffleIcon(mode);

		// Save mode in shared preferences
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The mode is stored by enum name in the app-wide preferences. getShuffleMode
				// reads it back with valueOf, so renaming a constant would make an already stored
				// value throw there.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// The options-menu paths pass null, so only the shuffle button shows a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Update repeat mode button
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView =
				(ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(
							accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
							ThemeUtils.resolveColor(this,
									R.attr.colorPrimary));
					imageView.setColorFilter(
							accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set repeat mode in player, playlist, and preferences
	 * @param repeatMode Repeat mode selected
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Set audio service repeat mode
		if (audioService != null) {
			// The service, the activity's list and the preferences each hold a copy of the mode.
			// All three are written here so that playback, the icon and the menu check marks
			// agree.
			audioService.setRepeatMode(repeatMode);
		}

		// Set playlist repeat mode state
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Update repeat mode icon
		updateRepeatIcon(repeatMode);

		// Save mode in shared preferences
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The name stored here is parsed back with valueOf in getRepeatMode; the same
				// renaming rule as for the shuffle mode applies.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Show yes/no dialog box
	 * @param message Message in dialog box
	 * @param okHandler Listener method for ok
	 * @param cancelHandler Listener method for cancel
	 */
	private void showChoiceDialog(String message,
								  DialogInterface.OnClickListener okHandler,
								  DialogInterface.OnCancelListener cancelHandler) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, okHandler);
		// Both buttons get okHandler, so every caller's listener must switch on which.
		// cancelHandler runs only when the dialog is dismissed without a button.
		builder.setNegativeButton(android.R.string.cancel, okHandler);
		builder.setOnCancelListener(cancelHandler);
		builder.create().show();
	}

	/**
	 * Show pause button while this playlist is playing, play button otherwise
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while the service plays and holds this activity's list. The
		// play button shows in every other case, including while the service plays some other
		// list. Both buttons are looked up on first use and then cached.
		if (playing && isPlaylistPlaying()) {
			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			return;
		}
		else {
			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Determine whether metadata differs from the last bad metadata
	 * @param html Metadata
	 * @return True if metadata is new, false otherwise
	 */
	private boolean isNewBadHtml(String html) {
		// Any non-null value other than lastBadHtml counts as new; while lastBadHtml is null,
		// every non-null URI does.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Check whether the cached file for the given name exists
	 */
	private boolean cacheFileExists(String fileName) {
		// The check returns false before touching the file system when the cache service is
		// unbound or the name is empty. Otherwise it tests the path the cache service maps the
		// name to.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	// Ask the user to allow writing system settings
	private void requestWriteSettingsPermission(int requestCode, int arg) {
		// Save request and argument codes
		pendingRequestCode = requestCode;
		pendingArg = arg;

		// Used when Settings.System.canWrite reports false, which can happen only on API 23 and
		// later. The codes are saved first so that onActivityResult can continue with the storage
		// step afterwards.
		showChoiceDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse(
										"package:com.torlavo.kpopringtones.notificationskpopmobile"));
								// Opens the system write-settings screen for this package. Its
								// result returns to onActivityResult under request code 50.
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// No action
								pendingRequestCode = -1;
								pendingArg = -1;
								break;
							default:
								// No action
								pendingRequestCode = -1;
								pendingArg = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// No action
						pendingRequestCode = -1;
						pendingArg = -1;
					}
				}
		);
	}

	/**
	 * Attach playlist to the audio service
	 */
	private void attachPlaylist(Playlist newList) {
		// If audio service has a playlist
		if (audioService != null && newList != null) {
			// The callers shown set the playlist field to newList before calling, so the equality
			// test below compares the service's list with the new list itself. When the service
			// has no list, newList is simply handed over.
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				Playlist.prepare();

				// If the service's list differs from the new list but still matches it, the
				// service's current track is carried into the new list. If it matches neither, the
				// early return leaves the service unchanged.
				if (!currentList.isEqualTo(playlist)) {
					if (!currentList.matches(newList)) {
						return;
					}
					// First get index of current track from audio service
					int index = currentList.getCurrentIndex();
					// The service list's own index is kept only while it still points at the item
					// the service reports as current. Otherwise the item is searched in the new
					// list, first by indexOf and then by uri. Example: the service plays an item
					// with uri u at old index 3, and u sits at index 5 in the new list, so index 5
					// becomes current.
					if (index == -1 ||
						!AudioItem.areSame(
								currentList.getItem(index),
								audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newList.indexOf(item);
							if (index == -1) {
								index = newList.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1, or any other index outside the new list, leaves the new
					// list's current position as it was.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The playback state is copied even when the lists are equal, so the adapter can
				// mark the playing row.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Show toast with given message - for multiple use with different messages
	 * @param message Message
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so a quick series of mode changes replaces its text
			// instead of queueing several toasts.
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
	 * Apply given highlight color to the music controls
	 * @param accentColor Accent color to apply, or -1 for the toolbar theme color
	 */
	private void applyToolbarColors(int accentColor) {
		// -1 asks for the text color of the toolbar theme. If that theme attribute does not
		// resolve (0), the previous accentColor stays in force.
		if (accentColor == -1) {
			int defaultToolbarTheme = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (defaultToolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(
						ThemeUtils.getThemedContext(this, defaultToolbarTheme));
				this.accentColor = accentColor;
			}
		}
		else {
			this.accentColor = accentColor;
		}

		// Compute inactive color
		inactiveColor = this.accentColor;
		// The inactive tint equals the accent unless a toolbar theme exists, in which case it is
		// derived from the accent in that theme's context.
		int defaultToolbarTheme = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (defaultToolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getThemedContext(this, defaultToolbarTheme),
					this.accentColor);
		}

		// Apply new color
		ImageView imageView =
				(ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(
					this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView =
				(ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(
					this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView =
				(TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		textView =
				(TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		imageView =
				(ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(
					this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView =
				(ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(
					this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		// The shuffle and repeat indicators get the inactive tint here. They show their active
		// tint again only on the next updateShuffleIcon or updateRepeatIcon call.
		imageView =
				(ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(
					this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView =
				(ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(
					this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView =
				(TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
	}

	/**
	 * Set an item as ringtone, notification or alarm sound
	 * @param index Index to the list
	 * @param type Sound type (1 ringtone, 2 notification, 4 alarm)
	 */
	private void setAsSound(int index, int type) {
		// The checks run in order: storage mounted, playlist present, valid index and a non-null
		// item. The first failure shows a long toast. When all pass, SetRingtoneService receives
		// the item, the playlist folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// Live streams can never be set as a sound. A ringtone (type 1) also needs
					// telephony, so a Wi-Fi-only device is refused for that type only.
					if (item.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == 1) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(
								this, SetRingtoneService.class);
						intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Set total time text
	 * @param total Total time text
	 */
	private void setTotalTime(String total) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(total);
		}
	}

	/**
	 * Play (or resume) the given track
	 * @param index Track to play
	 */
	private void playTrack(int index) {

		// Set playlist index
		if (playlist != null) {
			// The activity list's index is set first. The adapter is then asked for the item at
			// the same index, so an index outside the adapter's range sends nothing, as does an
			// unbound service.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null? (AudioItem) adapter.getItem(index) : null;
		// Then start service if the item exists
		if (item != null && audioService != null) {
			// The whole list goes to the service, and the play intent carries TRACK_INDEX.
			// Starting the service as well as binding it keeps playback alive after the activity
			// unbinds in onStop.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes updateSeekBar fill the title again from
			// getNowPlayingText on its next pass.
			trackTitleView = null;

			// Before the first connection, the play intent also serves for binding, and
			// bindRequested stops onStart from binding a second time.
			if (!serviceBound) {
				// Bind audio service
				bindRequested = true;
				bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Set current time text
	 * @param time Current time text
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Get string from resources for ringtone/notification/alarm
	 * @param sound Sound type
	 * @return Sound type name
	 */
	private String getTypeName(int sound) {
		// Only 1, 2 and 4 are valid here; any other value throws IllegalArgumentException. This is
		// why requestPermissionAndSet maps request code 3 to type 4.
		switch (sound) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + sound);
		}
	}

	/**
	 * Set the seek bar track title text view
	 * @param trackTitle Title of the track
	 */
	private void setTrackTitle(String trackTitle) {
		// The text is also kept in statusText, so it is saved across recreation and the receiver
		// can compare it with the no_track string.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Expand playlist in a background service
	 */
	private void expandPlaylist() {
		// Expand playlist
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio230359_PlaylistManager.class);

		// Builds an empty playlist that carries the id, the source, the current modes and this
		// class name. The manager expands it from the resource arrays named below and saves it to
		// the same JSON file that loadPlaylistFile reads. The result comes back as
		// PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both stop the spinner started
		// here.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio230359/playlist_712534_617121_230359";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();

		// The list object reaches the manager through its static slot rather than through the
		// intent, so this call must come before startService.
		Audio230359_PlaylistManager.setCurrentPlaylist(expander.build());

		// Send resource identifiers
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio230359_track_files);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio230359_track_titles);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio230359_track_descriptions);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio230359_track_types);

		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
				"Audio230359_playlist.json");
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Refresh playlist list
	 */
	private void refreshList() {
		// Display playlist
		if (recyclerView == null) { return; }
		// The adapter is created on the first call; later calls only give it the new list, which
		// keeps the layout manager's state.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio230359));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scroll to the last saved list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restores the first fully visible row saved by savePlaybackState. It uses the
			// activity's private preferences, a different file from getAppPreferences.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// If we need to autoplay,
		if (pendingAutoPlay && playlist != null &&
				audioService != null) {
			// The same autoplay rule as in onServiceConnected applies here, because either the
			// list or the service may become ready first.
			boolean isSame = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() ||
					(audioService.isPaused() && !isSame)) {
				playTrack(0);
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Get reference to the main application preferences
	 * @return Shared preferences for app
	 */
	private SharedPreferences getAppPreferences() {
		// A file shared by name across the app, holding the shuffle and repeat modes, unlike
		// getPreferences, which is private to this activity class.
		return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Get current repeat mode from activity preferences
	 * @return Current repeat mode value
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Get repeat mode from shared preferences
		SharedPreferences prefs = getAppPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			// valueOf either returns a constant or throws for an unknown stored name, so the
			// fallback chain below runs only when no preferences object is returned.
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			// Get repeat mode from playlist object if available
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				// Get repeat mode from audio service
				repeatMode = audioService.getRepeatMode();
			}
			else {
				// If neither is useable, default to off
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Get current shuffle mode from activity preferences
	 * @return Current shuffle mode value
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Get shuffle mode from shared preferences
		SharedPreferences prefs = getAppPreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			// Get shuffle mode from playlist object if available
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				// Get shuffle mode from audio service
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				// If neither is useable, default to sequential
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Save position of list and playlist
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is saved. NO_POSITION (an empty or unlaid list) is
			// stored as 0, so refreshList scrolls to the top.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				// If there are no visible items, go to top
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// The row position, the list's playback state name and its current index are
					// written in one commit.
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Determine whether current list is the one in the audio service
	 * @return True if this activity's playlist is the service playlist
	 */
	private boolean isPlaylistPlaying() {
		// True means the service holds a list matching this activity's list, not that audio is
		// playing. A stopped service with a matching list still returns true.
		boolean isPlaylist = (audioService != null) &&
				(playlist != null);
		if (isPlaylist) {
			isPlaylist = playlist.matches(audioService.getPlaylist());
		}
		return isPlaylist;
	}

	/**
	 * Determine whether we can write settings
	 * @return True if able to write settings
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23 there is no runtime write-settings grant, so the check always passes
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Determine whether device has phone service
	 * @return True if device has phone service, false if tablet/wifi only
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
		// a device without telephony.
		return (manager == null ||
				manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Show refresh spinner, waiting until menu item is ready
	 */
	private void startRefreshSpinner() {
		// The menu may not exist yet, for example during onCreate. In that case the flag postpones
		// expanding the spinner until onCreateOptionsMenu finds the refresh item.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Hide refresh spinner menu item
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Update the seek bar current position and total length
	 */
	private void updateSeekBar() {
		// The seek bar is looked up again on every call because onStop sets the field to null.
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// The bar is enabled only while the service holds this activity's list. When the track
			// is prepared, the maximum is set to the duration and the progress and time labels to
			// the position, with -1 shown as "0:00". An unprepared track only resets the progress
			// to 0.
			if (audioService != null &&
					isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalLength = audioService.getDuration();
					if (totalLength != -1) {
						setTotalTime(TimeFormatter.format(totalLength));
					}
					else {
						setTotalTime("0:00");
					}
					// Start the progress update out after a second
					if (audioService.isPlaying()) {
						// While playing, progressUpdater is scheduled one second later and then
						// reschedules itself each second.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// Stopped, positions should show zero
					seekBar.setProgress(0);
				}
				// Seek when changed
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar,
														  int progress, boolean fromUser) {
								// Only user drags seek, and only while this list is the service's
								// list. The time text follows the drag either way.
								if (fromUser &&
										audioService != null) {
									boolean isPlaylist = isPlaylistPlaying();
									if (isPlaylist) {
										// Seek to the new position
										audioService.seekTo(progress);
									}
									// Always update the current time text
									setCurrentTime(TimeFormatter.format(progress));
								}
							}
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
								// No action
							}
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								// No action
							}
						}
				);
				// The buttons are refreshed only on the enabled path; the disabled path leaves
				// them as they were.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Advance track progress bar every second
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The chain stops as soon as the service is not playing. It also skips its work once
			// onStop has set seekBar to null or onDestroy has set audioService to null.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Next update after one second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Save the playlist
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.action.SAVE",
				null, this, Audio230359_PlaylistManager.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
				"Audio230359_playlist.json");
		// The list object travels through the manager's static slot, which must be set before the
		// SAVE intent is started.
		Audio230359_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Play the clicked track
	 * @param position Position of the clicked item
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a click on a row that is being removed, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Fill the context menu for a list item
	 * @param menu Context menu
	 * @param position Position of the item
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action and the item id encodes the row position;
		// onContextItemSelected switches on the group. The track info entry (group 6) is added
		// only when the item exists.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the type 1 check in setAsSound.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettingsPermission. If the grant was given, the
		// storage step runs with the saved codes; otherwise the codes are dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingArg != -1) {
					requestPermissionAndSet(pendingRequestCode, pendingArg);
				}
			}
			else {
				// No action
				pendingRequestCode = -1;
				pendingArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play/pause button, track stepping, shuffle and repeat controls
	 * @param view
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						// The whole list and its current index go to the service. While nothing of
						// this list plays, that index is the one moved by the prev and next
						// buttons. PLAYER_TYPE 0 is the same value onStart uses to bind.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						// Send play intent:
						Intent intent = new Intent(
								audioService.getPlayAction(), null,
								this, audioService.getClass());
						intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX",
								(playlist != null ? playlist.getCurrentIndex() : 0));
						intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE",
								0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(
								audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						// Send stop intent:
						Intent intent = new Intent(
								audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// When the service holds this list, prev and next go to the service. Otherwise
					// only the local current index moves and the rows redraw, so the next play
					// starts from the new position.
					if (isPlaylistPlaying()) {
						// If playing, pass to service
						Intent intent = new Intent(
								audioService.getPreviousAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					else {
						if (playlist != null) {
							// Step playlist
							playlist.previous();

							// Refresh list view
							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlaylistPlaying()) {
						// If playing, pass to service
						Intent intent = new Intent(
								audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					else {
						if (playlist != null) {
							// Step playlist
							playlist.advance(Playlist.AdvanceReason.MANUAL);

							// Refresh list view
							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					// Flips between SEQUENTIAL and SHUFFLE using the stored mode, not the
					// service's mode.
					if (getShuffleMode() ==
							Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();
					// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
					// toast at each step.
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}

	/**
	 * Handle the list item context menu selections
	 * @param item Selected menu item
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		// The item id is the row position, so NO_POSITION (-1) is passed straight to the
		// superclass.
		if (itemId != RecyclerView.NO_POSITION) {
			Intent intent = null;
			boolean refreshList = false;
			switch (item.getGroupId()) {
				// Groups 1 to 3 match requestPermissionAndSet's codes 1 to 3. The write-settings
				// grant is checked before the storage permission, so the two prompts always come
				// in that order.
				case 1: // Ringtone
					if (ringtoneEnabled) {
						// Request permission and then set
						if (canWriteSettings()) {
							requestPermissionAndSet(1, itemId);
						}
						else {
							requestWriteSettingsPermission(1, itemId);
						}
						return true;
					}
					break;
				case 2: // Notification sound
					if (notificationEnabled) {
						// Request permission and then set
						if (canWriteSettings()) {
							requestPermissionAndSet(2, itemId);
						}
						else {
							requestWriteSettingsPermission(2, itemId);
						}
						return true;
					}
					break;
				case 3: // Alarm sound
					if (alarmEnabled) {
						// Request permission and then set
						if (canWriteSettings()) {
							requestPermissionAndSet(3, itemId);
						}
						else {
							requestWriteSettingsPermission(3, itemId);
						}
						return true;
					}
					break;
				case 4: // Share
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem selection = playlist.getItem(itemId);
							if (selection != null) {
								String shareContent =
										buildListeningText(selection);
								// buildListeningText wraps its text in listening_to, so this
								// app-label fallback applies only when that resource produces an
								// empty string.
								if (shareContent.length() == 0) {
									shareContent = getString(R.string.listening_to,
											AppColors.getLabel(this, themeColor));
								}

								// Create intent to send sharing app
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareContent);
							}
							else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				case 6: // Track info
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							selectedItem.type.isLive();
							// pendingTrack must be set before showDialog(3), because
							// onPrepareDialog for dialog 3 reads it to pick and start the matching
							// info task.
							pendingTrack = selectedItem;
							showDialog(3);
						}
					}
					break;
				case 11: // Play from cache
					// Groups 11 and 12 both download a cacheable, non-live item and differ only in
					// the last download argument and the AUTOPLAY extra. Without a bound cache
					// service, the request goes out as a DOWNLOAD intent instead.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null
								&& selectedItem.isCacheable()
								&& !selectedItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(
										selectedItem.uri,
										false, true);
							}
							else {
								intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
										selectedItem.uri);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY",
										true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12: // Download
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null
								&& selectedItem.isCacheable()
								&& !selectedItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(selectedItem.uri,
										false, false);
							}
							else {
								intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
										selectedItem.uri);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					break;
				case 13: // Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				// Play track
				case 14:
				case 15:
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // Pause
					// Pause, stop and reset act on the player only when the service holds this
					// list and the chosen row is its current track.
					if (audioService != null && playlist != null) {
						// Check whether selected item is playing
						boolean isSameItem = (playlist.matches(audioService.getPlaylist()));
						if (isSameItem) {
							isSameItem = playlist.isCurrentIndex(itemId);
						}
						if (isSameItem) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							startService(new Intent(
									audioService.getPauseAction(), null,
									this, audioService.getClass()));
						}
					}
					break;
				case 17: // Stop
					if (audioService != null && playlist != null) {
						// Check whether selected item is playing
						boolean isSameItem = (playlist.matches(audioService.getPlaylist()));
						if (isSameItem) {
							isSameItem = playlist.isCurrentIndex(itemId);
						}
						if (isSameItem) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							// Send stop intent:
							startService(new Intent(
									audioService.getStopAction(), null,
									this, audioService.getClass()));
						}
					}
					break;
				case 18: // Reset
					// For the current track, reset also seeks to 0. In either case the cache
					// service's version for that uri goes back to 0 when the service is bound, and
					// the rows redraw.
					if (audioService != null && playlist != null) {
						// Check whether selected item is playing
						boolean isSameItem = (playlist.matches(audioService.getPlaylist()));
						if (isSameItem) {
							isSameItem = playlist.isCurrentIndex(itemId);
						}
						if (isSameItem) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setItemVersion(
										playlist.getUri(itemId), 0);
							}
							refreshList = true;
						}
						else {
							if (cacheService != null) {
								cacheService.setItemVersion(
										playlist.getUri(itemId), 0);
								refreshList = true;
							}
						}
						if (refreshList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Delete from cache
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(selectedItem.uri);
							}
							else {
								intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
										selectedItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Every recognized group reaches this point and counts as handled, even when its guard
			// condition skipped the action.
			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio230359_activity_title);

		// The music controls are inflated into the stub before any view lookup, since the play,
		// pause, seek and indicator views live in that layout.
		ViewStub controlsStub =
				(ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = controlsStub.inflate();
			if (inflatedView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton =
				(ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton =
				(ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton =
				(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton =
				(ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 is the field's initial value, so on creation this assigns the default color.
		if (themeColor == -1) {
			themeColor = AppColors.getDefaultColor(this);
		}

		boolean dataFound = false;
		// A local copy of the restored flag, used only to choose the playlist load age below.
		boolean showingTrackInfo = false;

		// The bundle restores the info dialog texts and state, the status title, the spinner flags
		// and whether the list is expandable. A saved pendingTrack marks an info request that was
		// still running.
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(
					"LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable(
					"GettingTrackInfo");
			if (pendingTrack != null) {
				dataFound = true;
			}
			trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString(
					"StatusText");
			if (statusText != null) {
				this.setTrackTitle(statusText);
			}

			// Spinning refresh icon
			this.startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");

			this.needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}

		// Only a fresh launch autoplays; a recreated activity leaves playback as it was.
		pendingAutoPlay = (savedInstanceState == null);
		// When the manager is idle, an expandable list is loaded from its saved file and a fixed
		// list is built right away from the four resource arrays. When the manager is busy, its
		// broadcast will deliver the list, so only the flags and the spinner are set.
		if (!Audio230359_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio230359_track_types,
					R.array.Audio230359_track_files);
			// A restored dialog state forces a reload (age 0); otherwise a saved list up to
			// 86400000 ms (24 hours) old is accepted.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the playlist; reload at once while track info is involved
				long maxAgeMillis = 0;
				if (!showingTrackInfo &&
						!dataFound) {
					// No dialog box is shown, use a long delay
					maxAgeMillis = 86400000L;
				}
				loadPlaylistFile(maxAgeMillis);
			}
			else {
				// The id matches the one used by expandPlaylist, so both paths produce a list with
				// the same identity.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio230359/playlist_712534_617121_230359";

				// Create playlist object
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
						R.array.Audio230359_track_files,
						R.array.Audio230359_track_titles,
						R.array.Audio230359_track_descriptions,
						R.array.Audio230359_track_types);

				// Set shuffle and repeat modes
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.className = this.getClass().getName();

				// Use the current playlist directly
				playlist = tracksExpander.build();
				refreshList();
			}
		}
		else {
			// Without saved state, expandability is computed here; a recreated activity keeps the
			// value restored from the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio230359_track_types,
						R.array.Audio230359_track_files);
			}
			// Show refresh spinner if expanding
			if (Audio230359_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load and show ads
		AdManager.loadBanner(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Starts with the toolbar theme's text color; onToolbarSwatchReady may later replace it.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Managed dialogs are created once and reused across showDialog calls, and
			// onPrepareDialog refills them each time. trackInfoView is kept so that
			// onPrepareDialog and onSaveInstanceState can reach its children.
			case 2:
				// Track info context menu item
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Stop drawing
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Stop drawing
								showingTrackInfo = false;
							}
						})
						.create();
			// Dialog 3 is removed rather than dismissed everywhere, so the next request builds a
			// fresh progress dialog.
			case 3:
				// Retrieving track info progress dialog box
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(
						getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel the pending task
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;

							// Clear track info request to remove dialog
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar only when shareInMenu is set; otherwise it
		// is removed from the menu.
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

		// refreshItem is stored here so that the spinner helpers can expand it later. A request
		// postponed before the menu existed is replayed now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The blink is stopped and any info task is cancelled. audioService is set to null last,
		// so runnables that check it stop their work.
		blinker.stop();

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean handled = true;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		switch (item.getItemId()) {
			case R.id.share:
				// The service's now-playing text and URL are preferred whenever the service is
				// prepared, even for another list. Without that, the local current item is used,
				// and as a last resort the app label.
				String listeningText = "";
				if (audioService != null &&
						audioService.isPrepared()) {
					String itemTitle = audioService.getNowPlayingText();
					if (itemTitle != null && itemTitle.length() > 0 &&
							!itemTitle.equals(getString(R.string.no_track))) {
						listeningText =
								getString(R.string.listening_to, itemTitle);
					}
					AudioItem selection = audioService.getCurrentItem();
					if (selection != null) {
						if (selection.hasUrl()) {
							if (listeningText.length() > 0) {
								listeningText += " ";
							}
							listeningText += selection.uri;
						}
					}
				}
				else if (playlist != null) {
					// NO_POSITION (-1) means the list has no current item, so the share text falls
					// back to the app label.
					if (playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
						listeningText = buildListeningText(playlist.getCurrentItem());
					}
				}
				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to,
							AppColors.getLabel(this, themeColor));
				}

				// Create intent to send sharing app
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(
						Intent.EXTRA_TEXT, listeningText);
				startActivity(shareIntent);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				// handled stays false for the shuffle items, so the superclass also receives them
				// after the mode is set.
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					// Send stop intent:
					Intent intent = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh:
				// The list position is saved first, so refreshList can scroll back to it once the
				// expanded list arrives.
				savePlaybackState();

				// Refresh the playlist
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			default:
				// The action was not recognized, let the superclass handle it.
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the scroll position current for refreshList and for the next
		// launch.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// onPrepareDialog runs before each display. Each optional section (artist, album,
			// year, stream statistics, description) shows its heading, divider and text together
			// only when its text is non-empty, and hides all three otherwise.
			if (showingTrackInfo &&
					trackInfoView != null) {
				// Track info context menu item
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so that it runs after the newly set description has
						// been laid out; scrolling earlier would be clamped to the old height.
						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
				else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// The task is chosen by the kind of item, and every listener ends in showTrackInfo,
			// which closes this progress dialog.
			final AudioItem selectedItem = pendingTrack;
			// Retrieving track info progress dialog box
			if (selectedItem != null) {
				// Live streams query metadata over the network unless their URI equals
				// lastBadHtml, in which case they skip straight to a dialog without stream
				// statistics.
				if (selectedItem.type.isLive()) {
					// Stream metadata is not stored locally,
					// get it from the web
					if (isNewBadHtml(selectedItem.uri)) {
						pendingTrack = selectedItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfo(selectedItem, info);
							}
						};
						StreamMetadataTask task = new StreamMetadataTask(listener);
						pendingTask = task;
						task.execute(selectedItem.uri);
					}
					else {
						showTrackInfo(selectedItem, TrackInfo2.empty());
					}
				}
				else {
					pendingTrack = selectedItem;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackInfo2 info) {
							showTrackInfo(selectedItem, info);
						}
					};
					// Asset files are read through a file descriptor
					if (selectedItem.isAsset()) {
						// Assets are read through an AssetFileDescriptor rather than by path.
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							// Prefix the playlist folder if there is one
							String fileName = selectedItem.uri;
							String directory = playlist != null ? playlist.folder : null;
							// The playlist folder is prefixed to the asset name. Example: folder
							// "tracks" and uri "a.mp3" open "tracks/a.mp3".
							if (directory != null && !"".equals(directory)) {
								fileName = directory + '/' + fileName;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(fileName);
							task.execute(descriptor);
						} catch (IOException e) {
							// A missing asset still produces an info dialog, with title and
							// description only, through the same posted path as a task result.
							e.printStackTrace();
							pendingTask = null;
							pendingTrack = null;

							final Handler handler = this.handler;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(selectedItem, null);
									}
								});
							}
						}
					}
					else {
						// Read metadata from the file
						FileInfoTask task = new FileInfoTask(listener);
						// Any other file is read by its uri in the background.
						pendingTask = task;
						task.execute(selectedItem.uri);
					}
				}
			}
			// No pending track
			else {
				// With no pending track, for example after a cancel, the progress dialog is
				// removed in a posted runnable rather than inside its own prepare call.
				final Handler handler = this.handler;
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(
				R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// SEQUENTIAL checks the off item and every other mode checks the on item, so
				// exactly one shuffle item is checked.
				switch (getShuffleMode()) {
					case SEQUENTIAL:
						item = subMenu.findItem(
								R.id.shuffle_mode_off);
						if (item != null) {
							item.setChecked(true);
						}
						break;
					default:
						item = subMenu.findItem(
								R.id.shuffle_mode_on);
						if (item != null) {
							item.setChecked(true);
						}
						break;
				}
			}
		}
		item = menu.findItem(
				R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Default is Off
				int menuItem = R.id.repeat_mode_off;
				// Any repeat mode other than ONE_TRACK or ALL_TRACKS leaves the off item checked.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						menuItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItem = R.id.repeat_mode_all;
						break;
					default:
						// No action
						break;
				}
				item = subMenu.findItem(menuItem);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		boolean granted = false;
		// An empty results array, as after an interrupted request, counts as denied.
		if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			granted = true;
		}
		// Codes 1 to 3 match requestPermissionAndSet and map to sound types 1, 2 and 4. The
		// position comes from pendingArg, because the result carries only the request code.
		switch (requestCode) {
			case 1:
				if (granted) {
					setAsSound(pendingArg, 1);
				}
				break;
			case 2:
				if (granted) {
					setAsSound(pendingArg, 2);
				}
				break;
			case 3:
				if (granted) {
					setAsSound(pendingArg, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Clear codes
		pendingRequestCode = -1;
		// The codes are cleared for every result, granted or not, so a later settings result
		// cannot replay the request.
		pendingArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to a stopped activity, a list left in the EXPANDED state is expanded again,
		// and one in the SAVED state is reloaded with the 24-hour age limit.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio230359_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Load the latest list from internal storage
				loadPlaylistFile(86400000L);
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

		// Mark that this activity is being recreated
		retainingInstance = true;

		// Marks the activity as being recreated for a configuration change; onPause sets the mark
		// back to false.
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save the track info dialog box state and texts, refresh state and status text.
	 * @param savedInstanceState
     */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// A running info request is saved so that the recreated activity restores pendingTrack and
		// loads the list with age 0.
		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html",
				lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);

		// The scroll position is captured only while the info dialog is showing; otherwise the
		// last stored value is saved.
		if (showingTrackInfo &&
				trackInfoView != null) {
			final View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(
						"TrackInfoScrollY",
						trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle",
				trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",
				trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",
				trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",
				trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		// The spinner and refresh flags are saved so the recreated menu can rebuild the refresh
		// item and its spinner.
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);

		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		savedInstanceState.putString("StatusText",
				statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reads the player type from preferences on every start; nothing else in this class reads
		// the field.
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind playback service
		if (!serviceBound &&
				!bindRequested) {
			// bindRequested stays true until onStop unbinds, which prevents a second bind while
			// the first is still pending.
			bindRequested = true;
			Intent intent = new Intent(
					"com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE",
					0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound in onStop; cacheBound is set by
		// the connection callback.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receive events from the audio service
		if (audioServiceReceiver == null) {
			// Each receiver is registered once per start and set to null in onStop, so the null
			// checks prevent double registration.
			IntentFilter serviceFilter;
			serviceFilter = new IntentFilter(
					"com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter serviceFilter;
			serviceFilter = new IntentFilter(
					"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
			serviceFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, serviceFilter);
			}
		}

		if (playlistReceiver == null) {
			// Listen for loading, expanding, saved, and error conditions
			IntentFilter playlistFilter;
			playlistFilter = new IntentFilter(
					"com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Set current seek bar position and track title and total length
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist data
		if (playlistExpandable &&
				!Audio230359_PlaylistManager.isSavingOrExpanding(Audio230359.this)) {
			// The list is saved only when it is expandable and the manager is neither saving nor
			// expanding, so a save never overlaps another write of the same file.
			savePlaylist();
		}

		// Stop syncing playlist and cache
		if (cacheSyncTask != null) {
			// The cache sync task is cancelled because its loops check isCancelled and read this
			// activity's fields.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind player service
		if (serviceBound) {
			// Resetting bindRequested together with the bound flag lets the next onStart bind
			// again.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister receivers
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the cached views makes setTrackTitle and updateSeekBar look them up again, and
		// stops the progress chain at its next tick.
		trackTitleView = null;
		seekBar = null;

		// The spinner is collapsed and its pending flag cleared, since the manager's broadcasts
		// can no longer reach this activity while it is stopped.
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		// -1 means no toolbar color is known, so the controls keep their background. The accent is
		// applied in either case.
		if (toolbarColor != -1) {
			// Set background of seek bar controls to toolbar color
			this.toolbarColor = toolbarColor;
			LinearLayout bottomBar = (LinearLayout)findViewById(R.id.music_controls);
			if (bottomBar != null) {
				bottomBar.setBackgroundColor(this.toolbarColor);
			}
		}
		// A -1 accent falls back to the toolbar theme's text color inside applyToolbarColors.
		applyToolbarColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() { }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio230359_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Get alternative parent activity from navigation array
	 * @return Parent activity class names array
	 */
	@Override
	public String[] getParentClassNamesArray() {
		// Names of the activities that may serve as parent, read from a resource array.
		String[] parentClassNamesArray =
				getResources().getStringArray(
						R.array.activity_000_classes);
		return parentClassNamesArray;
	}

	@Override
	protected boolean isParentReachable() {
		// The check passes this activity and a fixed style name to the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Broadcast receiver to update the UI from the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast about another list is ignored, so the controls always describe this
			// activity's list.
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
				intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE",
						0);

				// valueOf throws for a missing or unknown state name, so the service must send one
				// of the PlaybackState names.
				AudioService.PlaybackState playerState =
						AudioService.PlaybackState.valueOf(state);

				switch (playerState) {
					// Preparing shows the new title and the pause button, stops the blink and
					// resets the time to 0:00 before the duration is known.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Update current time to start of track
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped resets the progress and time, shows the play button, and blanks the
					// title unless it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing rereads the duration and position through updateSeekBar, which also
					// starts the one-second progress chain.
					case Playing:
						updateSeekBar();

						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused leaves the position as it is and starts the blinking current time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Refresh list view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The rows redraw after every state change so that the playing row's marker
				// follows the service.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The position broadcast moves the bar and the time text only when the seek bar is
			// currently looked up.
			if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A real text arriving while the service is
				// stopped is blanked if the title is not already no_track, matching the Stopped
				// case.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// An ERROR broadcast replaces the title with its message; TRACK_CHANGED has no effect
			// here.
			if (!"com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)
					&& "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Broadcast receiver for results of setting a sound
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
	 * Broadcast receiver to determine status of loading/expanding/saving playlists
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The match against the service is checked before the field is replaced, so it
			// compares the service's list with the old list. A bound service with no list also
			// counts as playing this list.
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Cross-check with playlist in service
				boolean isPlayingPlaylist = false;
				if (audioService != null) {
					isPlayingPlaylist = true;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						if (!servicePlaylist.matches(playlist)) {
							isPlayingPlaylist = false;
						}
					}
				}
				// The modes are read from preferences before the list is replaced, so the stored
				// choices override whatever the loaded file holds.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio230359_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Set repeat and shuffle mode from preferences
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The list is attached before the adapter is refreshed so that the service's
					// current track and state are already in it.
					attachPlaylist(playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The freshly loaded list is saved back at once through the manager's static
					// slot.
					savePlaylist();

					// When the service held the old copy of this list, it is switched to the new
					// object so both sides share one list.
					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null &&
							isPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A list that could not be loaded is rebuilt from the resource arrays, which also
				// starts the spinner.
				expandPlaylist();
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Cross-check with playlist in service
				boolean isPlayingPlaylist = false;
				if (audioService != null) {
					isPlayingPlaylist = true;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						if (!servicePlaylist.matches(playlist)) {
							isPlayingPlaylist = false;
						}
					}
				}

				// Expansion repeats the load steps, except that it does not save here; the expand
				// intent itself asked the manager to save afterwards.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio230359_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					// Copy newly expanded list
					playlist = newPlaylist;
					// Set repeat and shuffle mode from preferences
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylist(playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when the manager delivered no list.
				stopRefreshSpinner();
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No action
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230359.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status =
						intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
				// valueOf throws for an unknown status name. Only ERROR_EXPANDING has a visible
				// effect, stopping the spinner that expandPlaylist started.
				if (status != null) {
					PlaylistStatus operation =
							PlaylistStatus.valueOf(status);
					switch (operation) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver for the cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// No action
		}
	}

	/**
	 * Synchronizes cache states with the playlist and player state
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio230359 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs off the UI thread and reads the playlist, services and cache through the
			// activity field. The loops end early once the task is cancelled.
			Playlist item = activity.playlist;
			boolean didChange = false;
			if (item != null &&
					activity.cacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean downloading = CachePreferences.isAutoDownloadEnabled();

				// With the player bound, each cached row's flag, queued download and play state
				// are brought in line with the service.
				if (activity.audioService != null) {
					boolean isSameQueue = activity.playlist.matches(
							activity.audioService.getPlaylist());
					AudioItem selectedItem;
					if (isSameQueue) {
						selectedItem =
								activity.audioService.getCurrentItem();
					}
					else {
						// The empty item matches no row, so when the service holds another list no
						// row is treated as the current track.
						selectedItem = AudioItem.empty();
					}

					// The loop stops at the first check after cancellation; changes made before
					// that point remain in the cache service.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fileName = audioItem.uri;
							boolean sameTrack = audioItem.matches(selectedItem);
							if (activity.cacheService.contains(fileName)) {
								// A flagged entry keeps its flag only when caching is on and its
								// file still exists on disk.
								CacheItem cacheItem = activity.cacheService.getItem(fileName);
								// Clear the flag unless caching is on and the file exists
								if (cacheItem.flagged &&
										!(cacheEnabled && activity.cacheFileExists(fileName))) {
									activity.cacheService.setFlag(fileName, false);
									didChange = true;
								}
								// Queued entries start downloading when auto-download is on.
								// Entries marked playing or streaming that are not the current
								// track go back to STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								// Start queued downloads
								if (downloading &&
										cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLive()) {
										activity.cacheService.download(
												audioItem.uri, false, false);
									}
								}
								// Stop items which are not the current track
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(!isSameQueue || !sameTrack)) {
									// Example: the service moves from row 2 to row 3 of this list,
									// so row 2's entry, still marked PLAYING, becomes STOPPED here
									// and row 3 is marked below.
									activity.cacheService.setStatus(
											fileName,
											CacheItem.CacheState.STOPPED);
									didChange = true;
								}
							}
							// Item is the current track
							if (isSameQueue && sameTrack) {
								// The current track becomes STREAMING or PLAYING while the service
								// plays, PAUSED while it is paused, and is left unchanged when the
								// service is stopped.
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									}
									else {
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									// A stopped service skips to the next row, so the current
									// track's cache state is not written.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(fileName,
										state);
								didChange = true;
							}
						}
					}
				}
				else {
					// No service running, only check the cached files
					int trackCount = activity.playlist.size();
					// Without the player, only stale flags are cleared.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fileName = audioItem.uri;
							if (activity.cacheService.contains(fileName) &&
									activity.cacheService.getItem(fileName).flagged &&
									!(cacheEnabled && activity.cacheFileExists(fileName))) {
								activity.cacheService.setFlag(fileName, false);
								didChange = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(didChange);
		}

		@Override
		protected final void onCancelled() {
			// No action to do here
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean didChange = (Boolean)result;
			// The rows redraw only when something changed and the task was not cancelled.
			if (!isCancelled() && didChange && activity.recyclerView != null) {
				RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
