/*
 * Shows a fixed set of audio tracks in a list and drives their playback through a bound
 * AudioService, with play, pause, previous, next, shuffle and repeat controls, a seek bar and a
 * time text that blinks while paused. The playlist is either built straight from resource arrays
 * in onCreate or, when those arrays are expandable, loaded and expanded by
 * Audio230294_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver and replace the
 * shared playlist field. A per-track context menu offers track info and setting a track as
 * ringtone, notification or alarm sound. Track info goes through a progress dialog (id 3) that
 * starts a background fetch, then the info dialog (id 2); setting a sound goes through
 * write-settings and storage permission steps first. onStart binds the audio and cache services
 * and registers the receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * each start is paired with a stop.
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

public class Audio230294 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	//-------------------------------------------------------------------------------------------
	// Preferences
	//-------------------------------------------------------------------------------------------
	private static final String PREFS_FILE = "com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity";
	/**
	 * PLAYER_STATE, CURRENT_TRACK and LIST_INDEX are written to the activity's own getPreferences
	 * store by savePlaybackState. REPEAT_MODE and PLAYLIST_MODE go to the PREFS_FILE store through
	 * getPrefs. Reading a key from the other store returns only the default.
	 */
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String LIST_INDEX = "listIndex";
	/**
	 * The two mode keys hold an enum constant's name(). getRepeatMode and getShuffleMode turn it
	 * back with valueOf, so renaming a RepeatMode or ShuffleMode constant makes an earlier stored
	 * name throw IllegalArgumentException there.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    static private boolean sInitialized = true;

    //-------------------------------------------------------------------------------------------
    // Parent class checker
    //-------------------------------------------------------------------------------------------
    private static ParentChecker parentChecker = new ParentChecker();

    //-------------------------------------------------------------------------------------------
    // Toolbar
    //-------------------------------------------------------------------------------------------
	private int toolbarColor;

	//-------------------------------------------------------------------------------------------
	// Themes
	//-------------------------------------------------------------------------------------------
    int themeIndex = -1;

	//-------------------------------------------------------------------------------------------
	// Track information
	//-------------------------------------------------------------------------------------------
    private View trackInfoView;

    //-------------------------------------------------------------------------------------------
    // Saved instance state
    //-------------------------------------------------------------------------------------------
    boolean showingTrackInfo;
    /**
     * These fields, with showingTrackInfo above, hold the info dialog's content so it can be
     * rebuilt after recreation. onSaveInstanceState writes each one under its own key and onCreate
     * reads them back. trackInfoScrollY is the description scroll offset, and showTrackInfo resets
     * it to 0 for each new dialog. trackInfoView, above, is the dialog's content view; it is null
     * until onCreateDialog(2) runs.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set before showDialog(3) so onPrepareDialog
     * knows what to fetch. It is cleared by showTrackInfo, by a failed asset open and by
     * cancelling the progress dialog. A non-null value in saved state makes onCreate treat the
     * load as restoring track info.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, if any. Cancelling the progress dialog or destroying the activity
     * calls cancel(true) on it and drops it.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewHtml treats a URI equal to this value as one that has already failed, so
     * onPrepareDialog shows empty stream info for it instead of starting another metadata fetch.
     * Being volatile, a write from another thread is seen by the UI thread. It survives recreation
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. In that
     * case the playlist comes from Audio230294_PlaylistManager, onStop saves it back, onRestart
     * reloads or re-expands it, and the refresh action is offered.
     */
    private boolean playlistExpandable;

	//-------------------------------------------------------------------------------------------
	// Requesting storage permission variables
	//-------------------------------------------------------------------------------------------
	private int pendingRequestCode = -1;
	/**
	 * The permission flow keeps its request here between the dialog, the settings screen and the
	 * result callbacks. The codes are 1 for ringtone, 2 for notification sound and 3 for alarm
	 * sound, with the track index beside the code. -1 in either field means nothing is pending.
	 * Each deny, cancel or finished result resets both fields to -1.
	 */
	private int pendingTrackIndex = -1;

	//-------------------------------------------------------------------------------------------
	// Activity state
	//-------------------------------------------------------------------------------------------
	private boolean needsAutoStart;
	/**
	 * needsAutoStart, above, is set to true only on a fresh create with no saved state. Whichever
	 * of refreshList or onServiceConnected first sees both a playlist and a service uses it to
	 * start track 0 and then clears it. retainingInstance is set when a non-configuration instance
	 * is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;

    //-------------------------------------------------------------------------------------------
    // List properties
    //-------------------------------------------------------------------------------------------
    protected RecyclerView recyclerView;
	/**
	 * Created in onCreate. refreshList scrolls it to the saved LIST_INDEX, and savePlaybackState
	 * reads its first fully visible position.
	 */
	protected LinearLayoutManager layoutManager;

    //-------------------------------------------------------------------------------------------
    // Action bar properties
    //-------------------------------------------------------------------------------------------
	private MenuItem refreshMenuItem;
	/**
	 * refreshMenuItem, above, exists only after onCreateOptionsMenu has kept the refresh item.
	 * refreshSpinning records a refresh that started before that, so onCreateOptionsMenu can
	 * expand the action view once the item is found. It is also saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether the refresh item stays in the options menu. It is set when the playlist is
	 * expandable and saved across recreation.
	 */
	private boolean needRefreshAction;

	//-------------------------------------------------------------------------------------------
	// Playlist
	//-------------------------------------------------------------------------------------------
	private Playlist playlist;

	//-------------------------------------------------------------------------------------------
	// Asynchronous tasks
	//-------------------------------------------------------------------------------------------
	private LoadTask cacheLoader;
	/**
	 * onStop cancels cacheTask, and the task's loops check isCancelled before each track.
	 */
	private CacheSyncTask cacheTask;

    //-------------------------------------------------------------------------------------------
    // Services
    //-------------------------------------------------------------------------------------------
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set from the binder in onServiceConnected and set to null only in onDestroy. After onStop
     * unbinds, it still refers to the earlier service until a new connection replaces it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * cacheBound tracks the cache service binding, so onStart binds the cache service only while
     * it is unbound and onStop unbinds it only while it is bound. cacheService itself is kept
     * after a disconnect.
     */
    private boolean cacheBound;

    //-------------------------------------------------------------------------------------------
    // Play/pause buttons
    //-------------------------------------------------------------------------------------------
    private ImageButton playButton, pauseButton;

    //-------------------------------------------------------------------------------------------
    // Playback
    //-------------------------------------------------------------------------------------------
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Views are cached lazily by the helpers that use them. onStop sets titleView and seekBar to
     * null so they are looked up again after the next start. playTrack clears titleView so that
     * updatePlaybackUi reloads the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    /**
     * A single Toast is reused by showToast, which only changes its text, so each shuffle or
     * repeat message reuses the same toast instead of creating a new one.
     */
    private Toast toast = null;

    //-------------------------------------------------------------------------------------------
    // Title text and colors
    //-------------------------------------------------------------------------------------------
    private String statusText;
    /**
     * statusText, above, keeps the last title so onCreate can restore it. selectedColor tints the
     * active controls and texts, and unselectedColor tints the shuffle and repeat indicators when
     * they are off. Both start equal, and applyThemeColors recomputes them.
     */
    private int selectedColor = 0xDFFFFFFF;
    private int unselectedColor = 0xDFFFFFFF;
    private boolean serviceBound = false;
    /**
     * bindRequested stops onStart from binding again while a bind started by onStart or playTrack
     * is still waiting for onServiceConnected, which sets serviceBound. onStop clears both flags
     * after unbinding.
     */
    private boolean bindRequested = false;

    //-------------------------------------------------------------------------------------------
    // Context menu options
    //-------------------------------------------------------------------------------------------
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide which entries onCreateContextMenu adds and whether onContextItemSelected
     * acts on them. The ringtone entry also needs a phone, which isPhoneAvailable checks.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * Decides whether the Share item in the options menu is kept as an always-shown action or
     * removed.
     */
    private boolean showShareAction = false;
    /**
     * Flipped on each blink tick so that the current time alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler is tied to the looper of the thread that builds the activity, so
     * runnables posted here, such as the track info results, run on that thread.
     */
    private final Handler handler = new Handler();

    //-------------------------------------------------------------------------------------------
    // Display
    //-------------------------------------------------------------------------------------------
    private int displayRotation = -1;

	/**
	 * Builds the share text for one track and passes it to the listening_to string. With a title,
	 * it gives the title, then in parentheses whichever of artist, album and year are non-empty,
	 * separated by commas, then the URI when item.hasUrl() is true. Without a title, it gives the
	 * URI alone. Example: title T, no artist, album B, year Y and no URL give "T (B, Y)". A null
	 * item, or one with neither title nor URI, formats an empty string.
	 */
	private String describeItem(AudioItem item) {
		String desc = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				desc = item.title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The three branches put commas only between parts that are present: the artist
				// comes first when present, otherwise the album, otherwise the year alone.
				if (hasArtist || hasAlbum || hasYear) {
					desc += " (";
					if (hasArtist) {
						desc += artist;
						if (hasAlbum) {
							desc += ", " + album;
						}
						if (hasYear) {
							desc += ", " + year;
						}
					}
					else if (hasAlbum) {
						desc += album;
						if (hasYear) {
							desc += ", " + year;
						}
					}
					else if (hasYear) {
						desc += year;
					}

					desc += ")";
				}

				if (item.hasUrl()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				desc = item.uri;
			}
		}

		return getString(R.string.listening_to, desc);
	}

	/**
	 * Second step of setting a sound, after write-settings access. It stores the request code and
	 * index first, because the dialog listener and onRequestPermissionsResult read them back from
	 * the fields. If storage write access is already granted, it calls setAsRingtone at once for
	 * codes 1, 2 or 3 and clears the pending pair. Otherwise it asks the system, first showing an
	 * explanation dialog when shouldShowRequestPermissionRationale returns true.
	 */
	private void requestStoragePermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// showConfirmDialog passes this one listener for both buttons, so
								// the button is told apart by which. OK forwards the stored code
								// to requestPermissions, and any other button drops the request.
								switch (which) {

									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}

									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio230294.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}

									default: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				// The result comes back to onRequestPermissionsResult with requestCode, which then
				// uses pendingTrackIndex.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// A code other than 1, 2 or 3 sets nothing, but the pending pair is still cleared
			// below.
			switch (requestCode) {

				case 1: {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks Audio230294_PlaylistManager to load the saved playlist file, passing the filename and
	 * the maximum age in milliseconds. onCreate passes 0 while track info is being restored and
	 * 86,400,000 (one day) otherwise. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
	 * PLAYLIST_NOT_LOADED broadcasts, and answers the latter by expanding the playlist from
	 * resources.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent loadIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.action.LOAD", null, this, Audio230294_PlaylistManager.class);
		loadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230294_playlist.json");
		loadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	// Fills in the track info fields from an item and its stream metadata.
	private void setStreamTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		// TrackInfo2.empty() is compared by identity, as a marker for "no metadata", so it is
		// treated the same as null.
		if (info != null && info != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			// With a song title, the dialog heading is the item title, a blank line and then the
			// song. For item title R and song S it reads R, newline, newline, S. An empty song
			// title leaves just R.
			trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title);
			// Five lines joined by the platform line separator: online or offline by status,
			// current and unique listeners, peak listeners, maximum listeners and bitrate.
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Stream info has no artist, album or year, so these are blanked and onPrepareDialog hides
		// those rows. That leaves the title, the stream lines and the item description.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends a track info fetch. It clears the pending task and item at once. Then, on the handler's
	 * thread, it removes progress dialog 3, fills the info fields, resets the description scroll
	 * to the top and shows dialog 2. Because removeDialog discards the managed progress dialog,
	 * the next showDialog(3) builds it anew through onCreateDialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							setStreamTrackInfo(item, info);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							isNewHtml(item.uri);
						}
					});
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in unselectedColor. SHUFFLE keeps the current drawable and
	 * tints it with selectedColor. Any other mode resets to the unselected look and returns early.
	 * Nothing happens when the indicator view is missing.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {

				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = unselectedColor;
					break;
				}

				case SHUFFLE: {
					color = selectedColor;
					break;
				}

				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a mode to the activity's playlist and to the service's playlist, shuffling each one
	 * when SHUFFLE is chosen. It then updates the icon, stores the mode name under PLAYLIST_MODE
	 * and shows the message when it is non-empty. The service's list is shuffled only when there
	 * is no local list or when hasSameOrder(playlist) returns false, so a service list already in
	 * the local order is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon in unselectedColor. ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the repeat icon, both ending in selectedColor. OFF and ALL_TRACKS therefore share
	 * a drawable and differ only by tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {

				case OFF: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = unselectedColor;
					break;
				}

				case ONE_TRACK: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = selectedColor;
					break;
				}

				case ALL_TRACKS: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = selectedColor;
					break;
				}

				default: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on the activity's playlist, whichever of them exist. It
	 * then refreshes the icon, stores the name under REPEAT_MODE and shows the message when it is
	 * non-empty. The options menu passes null so that no toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows a message with OK and Cancel buttons. Both buttons call the same action listener,
	 * which must switch on BUTTON_POSITIVE and BUTTON_NEGATIVE. The cancel listener runs when the
	 * dialog is dismissed without a button, for example by the back key, so callers clear their
	 * pending state there as well.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancel) {

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, action)
				.setNegativeButton(android.R.string.cancel, action)
				.setOnCancelListener(cancel);

		builder.create().show();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Exactly one of the play and pause buttons is visible. Pause shows only when playing is true
	 * and the service is playing this activity's playlist; play shows otherwise, so playback of
	 * another list leaves this screen showing play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = (playing && isPlayingPlaylist());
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

	/**
	 * True only when the cache service is bound, the URI is non-empty and the file path the
	 * service maps the URI to exists on disk. CacheSyncTask uses it to decide which pinned items
	 * to unpin.
	 */
	private boolean isCachedFile(String uri) {
		return (cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists());
	}

	/**
	 * A null URI counts as not new, so a live item without a URI goes straight to empty info in
	 * onPrepareDialog.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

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
	 * First step of setting a sound when canWriteSettings returns false. It stores the code and
	 * index, asks for confirmation, and on OK opens the system write-settings screen for this
	 * package with request code 0x32. onActivityResult matches that code and, if access was
	 * granted, continues to requestStoragePermission with the stored pair.
	 */
	private void requestWriteSettings(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
		    new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {

						case DialogInterface.BUTTON_NEGATIVE: {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}

						case DialogInterface.BUTTON_POSITIVE: {
							Intent permission = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							permission.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
							startActivityForResult(permission, 0x32);
							break;
						}

						default: {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				}
			},
		    new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	// Takes the service's current track and playback state over into the given playlist.
	private void syncPlaylistWithService(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// When the service already holds a list equal to the activity's current one, the
				// index copy is skipped and only the playback state is taken over.
				if (!current.isEqualTo(playlist)) {
					// A service list that does not match the loaded one belongs to other playback.
					// It is left alone, and the loaded list is not given to the service.
					if (!current.matches(loaded)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's index is trusted only if its entry is the item the service is
					// actually playing. Otherwise that item is looked up in the loaded list, first
					// as an item and then by URI. Example: service index 3 points at an item other
					// than the one playing, which sits at position 5 in the loaded list, so index
					// becomes 5.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = loaded.indexOf(item);
							if (index == -1) {
								index = loaded.indexOfUri(item.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1, from a missing item or a failed lookup, keeps the loaded
					// list's own current index.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				loaded.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no list, so the loaded list is handed over in that
			// case as well.
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Computes selectedColor and unselectedColor and tints the controls with them. A baseColor of
	 * -1 means taking the text color of the toolbar_theme attribute. Because -1 is also opaque
	 * white (0xFFFFFFFF), a white text color passed from onToolbarSwatchReady takes that path too.
	 * If the attribute is missing, selectedColor keeps its previous value and unselectedColor
	 * equals it. Otherwise unselectedColor is the inactive form of selectedColor.
	 */
	private void applyThemeColors(int baseColor) {
		if (baseColor == -1) {
			final int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				final int accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
				baseColor = accentColor;
				selectedColor = accentColor;
			}
		}
		else {
			selectedColor = baseColor;
		}

		unselectedColor = selectedColor;
		final int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			unselectedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), selectedColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(selectedColor);
		}

		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(selectedColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat indicators start in unselectedColor here. updateShuffleIcon and
		// updateRepeatIcon later apply the tint for the current mode.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(selectedColor);
		}
	}

	/**
	 * Final step of setting a sound. It checks in turn that external storage is mounted, that a
	 * playlist exists, that the index is valid and that the item is not a live stream, and it
	 * shows a specific error toast at the first failure. The ringtone type also needs a phone, so
	 * a device without one can set only notification and alarm sounds. On success,
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (item != null) {

					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else {
						if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Marks index as current, hands the playlist to the service and sends the play action with
	 * TRACK_INDEX through startService, so the service keeps running after this activity unbinds.
	 * The item is read from the adapter, so recyclerView must already exist. Nothing is started
	 * while the service is not connected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			// Make sure the service is started.
			// Otherwise it might get destroyed after unbinding, for example.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
			// from the service once it is prepared.
			titleView = null;

			// If the service is not yet bound, the same intent is used to bind it and
			// onServiceConnected refreshes the UI. Otherwise the UI is refreshed here.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display names. Any other type throws
	 * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
	 * TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw (new IllegalArgumentException("Invalid type: " + type));
			}
		}
		return getString(resId);
	}

	//-------------------------------------------------------------------------------------------
	// Utility methods - playback
	//-------------------------------------------------------------------------------------------
	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the latest title is still saved
		// in onSaveInstanceState and restored in onCreate.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	//-------------------------------------------------------------------------------------------
	// Utility functions - playlist Expansion
	//-------------------------------------------------------------------------------------------
	private void expandPlaylist() {
		// Asks Audio230294_PlaylistManager to rebuild the playlist from the track resource arrays.
		// The intent carries only resource ids, the filename and the save flag. So a playlist
		// built from an expander given only the id, the current repeat and shuffle modes and this
		// class name is published first through setCurrentPlaylist. The refresh animation starts
		// here and stops when PlaylistManagerReceiver gets PLAYLIST_EXPANDED, or an ERROR with
		// status ERROR_EXPANDING.
		Intent expandIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio230294_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio230294/playlist_712534_617121_230294";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		Audio230294_PlaylistManager.setCurrentPlaylist(expander.build());

		expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230294_track_files);
		expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230294_track_titles);
		expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230294_track_descriptions);
		expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230294_track_types);
		expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230294_playlist.json");
		expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Points the list at the current playlist, creating the adapter on first use, then scrolls to
	 * the LIST_INDEX saved by savePlaybackState, or 0 when none is stored. On a fresh launch it
	 * also starts track 0 once, if the service is stopped or is paused on a different list.
	 * needsAutoStart stays set until both a playlist and a service exist, so onServiceConnected
	 * can do this instead.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// Make sure the list view is filled with the right data.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio230294);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the saved list position.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// If we are not playing and we have a playlist, start the playback if we should.
		if (needsAutoStart && playlist != null && audioService != null) {
			boolean isSame = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSame) ) {
				playTrack(0);
			}
			needsAutoStart = false;
		}
	}

	//-------------------------------------------------------------------------------------------
	// Utility methods - preferences
	//-------------------------------------------------------------------------------------------
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode name, defaulting to OFF. valueOf either returns a constant or throws,
	 * so the fallback chain below runs only when getPrefs returns null. That chain tries the
	 * playlist's mode, then the service's mode, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			final String def = Playlist.RepeatMode.OFF.name();
			final String name = prefs.getString(REPEAT_MODE, def);
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Follows the same scheme as getRepeatMode, using PLAYLIST_MODE and a SEQUENTIAL default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			final String def = Playlist.ShuffleMode.SEQUENTIAL.name();
			final String name = prefs.getString(PLAYLIST_MODE, def);
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the list position in the activity's preferences. With a playlist, it also stores the
	 * playback state name and the current index. It runs from onPause and before a refresh, and it
	 * writes nothing until onCreate has created the layout manager.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) appears when no row is fully visible, for example with an empty
			// list. It is saved as 0 so that scrollToPosition later gets a valid index.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// Remember where the list view is positioned.
					editor.putInt(LIST_INDEX, listIndex);

					if (playlist != null) {
						// Remember the player state and the index of the current track.
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service is connected and its playlist matches this activity's. This check
	 * gates the broadcast receiver, the play/pause buttons and the seek bar, and decides whether
	 * previous and next go to the service.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	// Stops blinking the current time and keeps it visible.
	private void showCurrentTime() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * From API 23, writing system settings needs the user's grant, which Settings.System.canWrite
	 * reports. Older versions have no such grant, so the answer there is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as available. Only PHONE_TYPE_NONE makes this false, which
	 * hides the ringtone menu entry and blocks TYPE_RINGTONE in setAsRingtone.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Starts the refresh progress now, or once the menu item is available.
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			// refreshSpinning is cleared once the action view is expanded. It is set when the menu
			// item is missing, so onCreateOptionsMenu calls this method again after inflating the
			// menu.
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	/**
	 * Puts the seek bar at 0 and the time at 0:00; used when playback stops.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Collapses the refresh action if the menu item exists, and clears refreshSpinning either way,
	 * so a later onCreateOptionsMenu does not restart it.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinning = false;
	}

	//-------------------------------------------------------------------------------------------
	// Utility methods - title and time indicators
	//-------------------------------------------------------------------------------------------
	private void updatePlaybackUi() {
		// Update the position of the seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Brings the seek bar and time texts in line with the service. The bar is enabled only
		// while the service plays this playlist. Once the service is prepared, the bar's max is
		// the duration and its progress is the position, and -1 from either is shown as 0:00.
		// While playing, it schedules progressTicker one second later, and the ticker keeps itself
		// going.
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// Reloads the title only when the cached view was cleared, as playTrack and
					// onStop do.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					int duration = audioService.getDuration();
					time = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
					setTotalTimeText(time);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service still plays this playlist.
				// Calls to setProgress from code come through with fromUser false and are ignored.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
								// Implementation for required interface.
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								// Implementation for required interface.
							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlayingPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}
						});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	//-------------------------------------------------------------------------------------------
	// Asynchronous tasks - loading and saving playlists
	//-------------------------------------------------------------------------------------------
	private void savePlaylist() {
		// Asks the playlist manager to save the activity's playlist to the JSON file. The intent
		// carries only the filename, so the playlist itself is handed over through the static
		// setCurrentPlaylist before the service is started.
		Intent saveIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.action.SAVE", null, this, Audio230294_PlaylistManager.class);
		saveIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230294_playlist.json");
		Audio230294_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Starts blinking the current time.
	private void blinkCurrentTime() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	//-------------------------------------------------------------------------------------------
	// ListView event listeners
	//-------------------------------------------------------------------------------------------
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone, as setAsRingtone requires.
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	//-------------------------------------------------------------------------------------------
	// Public methods for the template to override
	//-------------------------------------------------------------------------------------------
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio230294_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0x32) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//-------------------------------------------------------------------------------------------
	// Back button
	//-------------------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	//-------------------------------------------------------------------------------------------
	// On click method
	//-------------------------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		// Dispatches the music control buttons by view id. Each branch returns after its button.
		final int viewId = v.getId();

		// Play hands the activity's playlist to the service and starts its current track, or track
		// 0 when there is no playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
				intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
			return;
		}

		if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}

		if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}

		// When the service is not playing this list, previous and next only move the list's
		// current index and redraw the rows, without starting playback.
		if (viewId == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}

		if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}

		if (viewId == R.id.indicator_shuffle) {

			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and any stored mode other than
			// SEQUENTIAL switches to SEQUENTIAL.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

			return;
		}

		if (viewId == R.id.indicator_repeat) {

			// Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF, with a toast
			// for each step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {

				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}

			}
		}
	}

	//-------------------------------------------------------------------------------------------
	// Context menu.
	//-------------------------------------------------------------------------------------------
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Decodes the menu item: the item id is the track index and the group id is the action. An
		// id of -1 and unknown groups go to the superclass. Most groups return true directly.
		// Groups 14 and 15, and group 11 once a download has started, leave the switch with break
		// and reach the return true at the end.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {

			// Track info
			case 6: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						selectedItem.type.isLive();
						// pendingItem must be set before showDialog(3), because onPrepareDialog(3)
						// reads it to start the fetch.
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				return true;
			}

			// Ringtone
			case 1: {
				if (ringtoneEnabled) {
					// Each sound type first goes through the write-settings grant when it is
					// missing, then through the storage permission, and only then reaches
					// setAsRingtone.
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					}
					else {
						requestWriteSettings(1, index);
					}
				}
				return true;
			}

			// Notification sound
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					}
					else {
						requestWriteSettings(2, index);
					}
				}
				return true;
			}

			// Alarm sound
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					}
					else {
						requestWriteSettings(3, index);
					}
				}
				return true;
			}

			// Share
			case 4: {
				// Shares describeItem's text for the chosen track as plain text. A missing item or
				// playlist shows an error toast instead.
				if (shareEnabled) {
					Intent share = null;
					int msgId = 0;
					if (playlist != null) {
						AudioItem item_share = playlist.getItem(index);
						if (item_share != null) {
							String text = describeItem(item_share);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppColors.getLabel(this, themeIndex));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							msgId = R.string.error_could_not_get_selected_item;
						}
					}
					else {
						msgId = R.string.error_no_playlist;
					}
					if (msgId != 0) {
						Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				return true;
			}

			// Download and play
			case 11: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					// Only cacheable, non-live items are downloaded. With the cache service bound
					// the call is direct; otherwise a DOWNLOAD intent with the same URI and
					// autoplay flag starts AudioCacheService.
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, true);
						}
						else {
							Intent download = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", selectedItem.uri);
							download.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
							startService(download);
						}
						break;
					}
				}
				return true;
			}

			// Download only
			case 12: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri, false, false);
						}
						else {
							Intent download = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", selectedItem.uri);
							download.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
							startService(download);
						}
					}
				}
				return true;
			}

			// Cancel download
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				return true;
			}

			// Play
			case 14:
			case 15: {
				playTrack(index);
				break;
			}

			// Pause
			case 16: {
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			}

			// Stop
			case 17: {
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			}

			// Reset
			case 18: {
				// When the service plays this list and the track is playable, reset rewinds the
				// service to 0. It also sets the cached item's version to 0 when the cache service
				// is bound. The rows are redrawn if either happened.
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemVersion(playlist.getUri(index), 0);
						}

						updated = true;
					}
					else if (cacheService != null) {
						cacheService.setItemVersion(playlist.getUri(index), 0);
						updated = true;
					}

					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			// Remove from cache
			case 19: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(selectedItem.uri);
						}
						else {
							Intent remove = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							remove.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", selectedItem.uri);
							startService(remove);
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

	//-------------------------------------------------------------------------------------------
	// onCreate
	//-------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls and the list, restores saved state, then obtains the playlist. If
		// the playlist manager is not already loading, an expandable playlist is requested with
		// loadPlaylist, while a plain one is built from the resource arrays and shown at once. If
		// the manager is loading, the result arrives later through the receiver registered in
		// onStart.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio230294_activity_title);

		// Inflate and initialize the music control buttons.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own id. The control buttons below
			// exist only after this inflate.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inner = musicControlsStub.inflate();
			if (inner == null) {
				musicControlsStub.setVisibility(View.GONE);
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

		ImageButton imageButton;

		imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// Initialize the list view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that changes to the items do not alter its own size,
		// so it can skip a full relayout for them.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means no theme has been chosen yet. The default color index is then used, and the
		// share actions later pass it to AppColors.getLabel for their fallback text.
		if (themeIndex == -1) {
			themeIndex = AppColors.getDefaultColor(this);
		}

		// Use the saved instance state if we have it.
		boolean restoringTrackInfo;

        // Restores the fields written by onSaveInstanceState. A pending track info fetch counts as
        // restoring track info, which removes the playlist age limit below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        // Only a fresh launch starts playback automatically; a recreated activity keeps whatever
        // the service is doing.
        this.needsAutoStart = (savedInstanceState == null);

		if (!Audio230294_PlaylistManager.isLoading(this)) {

            // isExpandable is decided from the track type and file arrays. When it is true, the
            // refresh action is offered and the saved file is loaded instead of the playlist being
            // built here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio230294_track_types, R.array.Audio230294_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist; without an age limit while restoring track info.
                final long maxAge = ((!showingTrackInfo && !restoringTrackInfo) ? (long) (24 * (60 * 60000)) : 0);
                // maxAge works out to 24 × 3,600,000 = 86,400,000 ms, one day, on a normal start.
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio230294/playlist_712534_617121_230294";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio230294_track_files, R.array.Audio230294_track_titles,
                        R.array.Audio230294_track_descriptions, R.array.Audio230294_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                // Built synchronously, so refreshList can fill the list straight away.
                playlist = tracks.build();

                refreshList();
            }

        }
        else {
            // While a load is running on a fresh activity, playlistExpandable and
            // needRefreshAction are recomputed. After recreation they come from saved state
            // instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio230294_track_types, R.array.Audio230294_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio230294_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

		// The volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads and tie into the content view.
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Keep track of the display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take its colors from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch.
		applyThemeColors(-1);
	}

	//-------------------------------------------------------------------------------------------
	// Dialogs
	//-------------------------------------------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the two managed dialogs. Their contents are filled in onPrepareDialog, which runs
		// on every showDialog.
		Dialog dlg = null;

		switch (id) {

			// Track info
			case 2: {

				// The inflated view is kept in trackInfoView for onPrepareDialog and
				// onSaveInstanceState. OK and cancel both clear showingTrackInfo, so a closed
				// dialog is not saved as open.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						});

				builder.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				dlg = builder.create();
				break;
			}

			// Fetching track info
			case 3: {

				ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				// Cancelling stops the running fetch and removes the dialog, so the next
				// showDialog(3) builds a new one. Without a task, the dialog is only dismissed.
				progressDlg.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });

                dlg = progressDlg;
                break;
            }

			default: {
                dlg = super.onCreateDialog(id);
            }

		}

		return dlg;
	}

	//-------------------------------------------------------------------------------------------
	// Options menu
	//-------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the options menu and trims it. Share is kept as an always-shown action only
		// when showShareAction is set, and Refresh is kept only when needRefreshAction is set. A
		// refresh started before the menu existed is picked up here through refreshSpinning.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// If we have a Share menu item, make sure it is handled appropriately.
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
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		}
		else {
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

	//-------------------------------------------------------------------------------------------
	// onDestroy
	//-------------------------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		// Cancels any running track info fetch and stops the blink timer. Only the service
		// reference is dropped here, since unbinding happens in onStop.
		super.onDestroy();
		blinkTimer.stop();

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;
	}

	//-------------------------------------------------------------------------------------------
	// Options menu events
	//-------------------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Items that leave handled false go on to the superclass, whose answer is returned.
		boolean handled;

		switch (item.getItemId()) {

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh: {
				// The list position is saved before expanding, so refreshList can scroll back to
				// it when the new playlist arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}

			case R.id.share: {
                // With a prepared service, the share text is the service's now-playing text,
                // skipped when it equals no_track, followed by the current item's URL. Otherwise
                // it is describeItem of the playlist's current track. When neither gives any text,
                // the app label is used.
                String desc = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						desc += getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (desc.length() > 0) {
							desc += " ";
						}
						desc += currentItem.uri;
					}
				}
				else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
					if (index != -1) {
						desc = describeItem(playlist.getCurrentItem());
					}
				}
				if (desc.length() == 0) {
					desc = getString(R.string.listening_to, AppColors.getLabel(this, themeIndex));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, desc);
				startActivity(share);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			default: {
				handled = false;
				break;
			}

		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		
		return true;
	}

	//-------------------------------------------------------------------------------------------
	// onPause
	//-------------------------------------------------------------------------------------------
	@Override
	protected void onPause() {
        // Saves the list position and playback state on every pause.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
	}

	//-------------------------------------------------------------------------------------------
	// onPrepareDialog
	//-------------------------------------------------------------------------------------------
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch for pendingItem,
		// choosing the task by the kind of item.
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		
			// Track info
			case 2: {
			
				// Each of artist, album, year, stream lines and description shows its heading,
				// line and text only when the value is non-empty, and is hidden otherwise. So one
				// dialog layout serves both file info and stream info.
				if (showingTrackInfo && trackInfoView != null) {
					// Change the view elements so we display the track info.
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					TextView textView;
					View headingView;
					View lineView;

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so that it runs after layout. The saved offset
							// is restored only when a description is shown.
							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								sv.post(
										new Runnable() {
											@Override
											public final void run() {
												sv.scrollTo(0, trackInfoScrollY);
											}
										});
							}
						}
					}
					else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			// Fetching track info
			case 3: {

				final AudioItem item = pendingItem;
				if (item != null) {
					// Live items get stream metadata unless their URI equals lastBadHtml; such a
					// URI shows empty info straight away.
					if (item.type.isLive()) {
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							StreamMetadataTask task = new StreamMetadataTask(new Audio230294TrackCallback(this, item));
							pendingTask = task;
							task.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else {
						pendingItem = item;
						Audio230294TrackInfoListener listener = new Audio230294TrackInfoListener(this, item);
						// Assets are opened from the playlist folder when one is set; for example,
						// folder tones and URI a.mp3 open tones/a.mp3. If opening fails, the
						// pending state is cleared and a runnable built with the item is posted
						// instead.
						if (item.isAsset()) {

							AssetInfoTask task = new AssetInfoTask(listener);
							pendingTask = task;
							try {
								String name = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									name = folder + "/" + name;
								}
                                AssetFileDescriptor fd = getAssets().openFd(name);
                                task.execute(new AssetFileDescriptor[]{fd});
							}
							catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(
											new Audio230294ShowTrackInfoRunnable(this, item));
								}
							}

						}
						else {

							// Other files are read by FileInfoTask from the item's URI.
							FileInfoTask task = new FileInfoTask(listener);
							pendingTask = task;
							task.execute(new String[]{item.uri});

						}
					}
				}
				else {
					// With no pending item, an error runnable is posted instead of starting a
					// fetch.
					if (handler != null) {
						handler.post(
								new Audio230294TrackInfoErrorRunnable(this));
					}
				}
				break;
			}

		}
		
	}

	//-------------------------------------------------------------------------------------------
	// Options menu
	//-------------------------------------------------------------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode in the menu
		MenuItem mode = menu.findItem(R.id.shuffle_mode);
		if (mode != null) {
			final SubMenu subMenu = mode.getSubMenu();
			if (subMenu != null) {
				// The matching entry is checked again each time the menu is prepared, so a mode
				// changed from the shuffle button shows here too.
				mode = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}

		mode = menu.findItem(R.id.repeat_mode);
		if (mode != null) {
			final SubMenu subMenu = mode.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF stays checked for any repeat mode other than ALL_TRACKS and ONE_TRACK.
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {

					case ALL_TRACKS: {
						resId = R.id.repeat_mode_all;
						break;
					}

					case ONE_TRACK: {
						resId = R.id.repeat_mode_single;
						break;
					}

				}
				mode = subMenu.findItem(resId);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	//-------------------------------------------------------------------------------------------
	// Requested permissions
	//-------------------------------------------------------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Finishes the storage permission request made by requestStoragePermission. For codes 1, 2
		// and 3, the sound is set for pendingTrackIndex if the first result is a grant. Other
		// codes go to the superclass. The pending pair is cleared afterwards in every case.
		switch (requestCode) {

			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}

		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	//-------------------------------------------------------------------------------------------
	// onRestart
	//-------------------------------------------------------------------------------------------
	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists, returning to the activity asks the manager for its status.
		// EXPANDED triggers a new expansion and SAVED a reload with the one-day age limit of
		// 86,400,000 ms. Other statuses change nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio230294_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist((long)(24 * (60 * 60000)));
			}
		}
	}

	//-------------------------------------------------------------------------------------------
	// onRestoreInstanceState
	//-------------------------------------------------------------------------------------------
	@Override
	protected void onRestoreInstanceState(Bundle state){
		super.onRestoreInstanceState(state);
	}

	//-------------------------------------------------------------------------------------------
	// onResume
	//-------------------------------------------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();
	}

	//-------------------------------------------------------------------------------------------
	// onRetainCustomNonConfigurationInstance
	//-------------------------------------------------------------------------------------------
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with a retained instance; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	//-------------------------------------------------------------------------------------------
	// onSaveInstanceState
	//-------------------------------------------------------------------------------------------
	@Override
	public void onSaveInstanceState(Bundle outState){
		// Writes the track info and refresh state under the same keys onCreate reads.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the info dialog is showing. Otherwise no offset is
		// written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {

			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}

		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	//-------------------------------------------------------------------------------------------
	// onStart
	//-------------------------------------------------------------------------------------------
	@Override
	protected void onStart() {
		// Connects to the services and broadcasts for this visible period. The audio service is
		// bound with a START intent unless a bind is already bound or pending, and the cache
		// service is bound unless it already is. Each receiver is registered only when its field
		// is null, matching the unregister and null reset in onStop.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// Register the audio broadcast receiver.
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
			// Register the set ringtone broadcast receiver.
			IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Register the playlist manager broadcast receiver.
			IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// On a first start this runs before onServiceConnected, while audioService is still null,
		// so the seek bar is disabled. On later starts, audioService still refers to the earlier
		// service until the connection replaces it.
		updatePlaybackUi();
	}

	//-------------------------------------------------------------------------------------------
	// onStop
	//-------------------------------------------------------------------------------------------
	@Override
	protected void onStop() {
		// Undoes onStart. It saves an expandable playlist unless the manager is already saving,
		// cancels the cache sync task, unbinds both services, unregisters the three receivers and
		// drops cached views. audioService and cacheService stay set after unbinding.
		super.onStop();

        if (playlistExpandable) {
            // Make sure we save the current playlist in the playlist manager if we can.
            if (!Audio230294_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {

			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int rgbColor, int textColor) {
		// rgbColor -1 means there is no swatch color, so the music controls keep their background;
		// otherwise the color is stored in toolbarColor and painted there. textColor goes to
		// applyThemeColors, where -1 again means using the theme.
		if (rgbColor != -1) {
			toolbarColor = rgbColor;
			final LinearLayout layoutView = (LinearLayout) findViewById(R.id.music_controls);
			if (layoutView != null) {
				layoutView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// We do not need to do anything here.
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	//-------------------------------------------------------------------------------------------
	// Service connections
	//-------------------------------------------------------------------------------------------
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance is taken from the reference held by the ServiceBinder. The UI
			// is refreshed at once, and the time starts blinking if playback is paused.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				blinkCurrentTime();
			}

			// An empty or absent service list receives the activity's playlist. A matching one
			// replaces the activity's playlist field, so both sides then share one object, and
			// changes to it are seen through both fields.
			if (playlist != null && audioService != null) {
				// Keep the service's playlist and ours in step.
				Playlist other = audioService.getPlaylist();
				if (other == null || other.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else {
					boolean updated = playlist.matches(other);
					if (updated) {
						// We are playing the same playlist.
						playlist = other;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// Update the list adapter.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(other);
						}
					}
				}

				// Fresh launches start track 0 once, when the service is stopped or paused on
				// another list. needsAutoStart is cleared so refreshList does not start it a
				// second time.
				if (needsAutoStart) {
					boolean isSame = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
						playTrack(0);
					}
					needsAutoStart = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}

	};

	/**
	 * On connect, the cache service is asked to save to this activity's cache file. On disconnect,
	 * the bound flag and cacheLoader are cleared, but cacheService is kept.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.requestSave("Audio230294_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}

	};

	//-------------------------------------------------------------------------------------------
	// Blinks the current time text.
	//-------------------------------------------------------------------------------------------
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies blinkVisible and then flips it, so successive ticks alternate the
			// time between visible and invisible. showCurrentTime stops the timer and leaves the
			// time visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the controls from AudioService broadcasts. Each broadcast is ignored unless the
	 * service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
				intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; a missing or unknown name
				// makes valueOf throw.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
				switch (newState) {

					// Paused shows play and blinks the time. Playing refreshes the whole playback
					// UI and keeps the time steady. Preparing shows the new title with progress at
					// 0. Stopped resets the progress and blanks the title unless no_track is
					// already shown.
					case Paused: {
						updatePlayPauseButtons(false);
						blinkCurrentTime();
						break;
					}

					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						showCurrentTime();
						break;
					}

					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showCurrentTime();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						showCurrentTime();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

				}

				// The rows are redrawn after each state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
				// An empty title becomes no_track. While playback is stopped, a non-empty title is
				// blanked unless no_track is already shown.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes.
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results and installs the new playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service's list with the
				// previous one. The new list goes to the service only if the service had none or
				// was playing the old one.
				boolean updatePlayback = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// The stored repeat and shuffle modes override the ones in the loaded file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist other = Audio230294_PlaylistManager.getCurrentPlaylist();
				if (other != null) {
					playlist = other;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();
					if (updatePlayback) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							blinkCurrentTime();
						}
					}
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the playlist from resources.
				expandPlaylist();
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlayback = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist other = Audio230294_PlaylistManager.getCurrentPlaylist();
                if (other != null) {
                    playlist = other;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updatePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
			}
			else {

				if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
					// Nothing to do once the playlist is saved.
				}
				else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusCode = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
					if (statusCode != null) {
						PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
						switch (playlistStatus) {

							case ERROR_EXPANDING: {
								// The playlist could not be expanded, so stop the refresh progress.
								stopRefreshAnimation();
								break;
							}

							case ERROR_LOADING:
							case ERROR_SAVING:
							default:
								break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	//-------------------------------------------------------------------------------------------
	// Progress runnable that updates the seek bar position and current time text.
	//-------------------------------------------------------------------------------------------
	private Runnable progressTicker = new Runnable() {
		@Override
		public final void run() {
			// Moves the seek bar and current time once a second and reposts itself only while the
			// service is playing, so pausing ends the loop until updatePlaybackUi starts it again.
			// A position of -1 shows 0:00, and ProgressBar clamps the bar to 0.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
			}
		}
	};

	/**
	 * Brings the cache service's per-item pin flags and states in line with the playlist and the
	 * player, off the UI thread. It returns whether anything changed, so onPostExecute can redraw
	 * the rows. Items are handled only when the cache service is connected.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Each step of the task dereferences activity, so it must be set before execute is called.
		 */
		Audio230294 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean updated = false;

			if (activity.playlist != null && activity.cacheService != null) {

				final boolean keepCached = CachePreferences.isCacheEnabled();
				final boolean prefetch = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service is playing another list, currentItem is AudioItem.empty(),
					// and the syncStatus check below keeps any item from being treated as active.
					final boolean syncStatus = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = (syncStatus ? (activity.audioService.getCurrentItem()) : AudioItem.empty());

					final int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount; ++i) {

						// Checked before each item, so cancel(true) from onStop ends the loop
						// early.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {

							final String uri = item.uri;
							final boolean isActiveItem = item.matches(currentItem);
							if (activity.cacheService.contains(uri)) {

								// If the item is pinned but not cached, unpin it.
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// A pinned item is unpinned when caching is turned off or its file
								// is no longer on disk.
								if (cacheItem.flagged) {
									if (!keepCached || !activity.isCachedFile(uri)) {
										activity.cacheService.setFlag(uri, false);
										updated = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued cacheable non-live items are
								// fetched. Items marked PLAYING or STREAMING that are not the
								// active track are set to STOPPED.
								if (prefetch && state == CacheItem.CacheState.QUEUED) {

									// Prefetch queued items that can be cached.
									if (item.isCacheable()) {
										if (!item.type.isLive()) {
											activity.cacheService.download(item.uri, false, false);
										}
									}

								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!syncStatus || !isActiveItem)) {

									// If it is marked as playing but is not the current item, mark it stopped.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;

								}

							} // Does cache service contain item?

							// The active track's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged when stopped.
							if (syncStatus && isActiveItem) {
								// Update the playback status for the active item.
								if (activity.audioService.isPlaying()) {

									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									updated = true;

								} else if (activity.audioService.isPaused()) {

									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									updated = true;

								}
							}

						}
					} // For each item in the playlist.
				}
				else {
					// No audio service - only sync with the cache.

					final int itemCount = activity.playlist.size();
					// Without a service, only the pin check runs.
					for (int i = 0; i < itemCount; ++i) {

						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {

							final String uri = item.uri;
							if (activity.cacheService.contains(uri)) {

								// If the item is pinned but not cached, unpin it.
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.flagged) {
									if (!keepCached || !activity.isCachedFile(uri)) {
										activity.cacheService.setFlag(uri, false);
										updated = true;
									}
								}

							} // Does cache service contain item?

						}
					} // For each item in the playlist.
				}

			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			return (new Boolean(updated));
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean updated = ((Boolean)result).booleanValue();
			// Nothing is redrawn for a cancelled task or when no item changed.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
