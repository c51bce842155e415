/*
 * Activity that lists one playlist of audio tracks and lets the user play them, set one as
 * ringtone, notification or alarm sound, share it, manage its cached copy and view its metadata.
 * onCreate builds the playlist from resource arrays, or asks Audio230345_PlaylistManager to load
 * or expand it, and PlaylistManagerReceiver installs the result into the list adapter and the
 * bound AudioService. onStart binds the audio and cache services and registers the broadcast
 * receivers, and onStop saves the playlist, unbinds and unregisters. Shuffle and repeat modes are
 * stored in one preferences file, and list scroll and playback state in the activity's private
 * preferences. Ringtone saves can pass through two system permission steps, and the pending
 * request is held in fields until the result comes back.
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
import android.media.MediaMetadataRetriever;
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
 * Handles clicks on the playback controls, plus row clicks and context-menu creation from
 * PlaylistAdapter, which receives this activity as both listeners in setupAdapter.
 */
public class Audio230345 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means not yet chosen; onCreate replaces it with AppColors' default, and it is used only
	 * to build the fallback label for shared text.
	 */
	int themeColor = -1;
	/**
	 * Background color from onToolbarSwatchReady, painted onto the music controls strip.
	 */
	private int toolbarColor;
	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * The playlist shown in the list. After onServiceConnected it can be the very object the
	 * AudioService holds, so index and state changes are then seen by both.
	 */
	private Playlist playlist;
	private LoadTask loadTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved in
	 * the instance state and compared against the no_track string.
	 */
	private String statusText;
	private boolean cacheServiceBound;
	/**
	 * Compared by hasNewErrorHtml against a live item's URI and restored from the saved instance
	 * state.
	 */
	volatile String lastErrorHtml;
	/**
	 * Running metadata task for the track info dialog; cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh progress made before the refresh menu item exists;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept in the options menu.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource track lists need expanding; it controls saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistIsExpandable;

	/**
	 * True only for a fresh launch. It is consumed once, by setupAdapter or onServiceConnected,
	 * whichever first has both a playlist and a service.
	 */
	private boolean pendingAutoplay;

	/**
	 * -1 means no pending save. Together with the next field it carries a ringtone save across a
	 * permission dialog or the system settings screen.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Holds the playlist position of the pending save, since onContextItemSelected passes the
	 * position in this slot; -1 means none.
	 */
	private int permissionRingtoneType = -1;

	/**
	 * Item whose metadata is being fetched for dialog 3. It is saved as a parcelable so that a
	 * recreated activity knows a fetch was interrupted.
	 */
	AudioItem pendingItem;
	/**
	 * True while the track info dialog (dialog 2) is up; onPrepareDialog fills its views only when
	 * this is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings below hold the text shown in dialog 2 and are saved and restored with
	 * the instance state.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and read again when preparing the
	 * dialog and saving scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the description area, saved on rotation and reapplied after the dialog
	 * lays out.
	 */
	int trackInfoScrollY;

	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Tint for the play, pause, skip and time controls; applyToolbarTheme replaces both colors
	 * from the theme or swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound turns true in onServiceConnected. serviceBindRequested stops onStart and
	 * playTrack from issuing a second bind while one is pending, and onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * These flags gate both the context menu entries offered and the handling in
	 * onContextItemSelected.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = false;

	private boolean showShareAction = false;

	/**
	 * Toggled by the blinker on each tick to flash the current time while paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so posts run on the main thread; task listeners
	 * use it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Builds share text for one item: title, then a parenthesised list of the non-empty album,
	 * artist and year, then the URI when the item has a URL, all wrapped by the listening_to
	 * string. Example: title "A", no album, artist "B", year "2010" gives "A (B, 2010)" before
	 * wrapping. An untitled item contributes its raw URI, and a null item contributes an empty
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Parentheses appear only when at least one of album, artist or year is present; a
				// title alone is used as is.
				if (haveAlbum || haveArtist || haveYear)
				{
					text = item.title + " (";
					if (haveAlbum)
					{
						text += album;
						if (haveArtist)
							text += ", " + artist;
						if (haveYear)
							text += ", " + year;
					}
					else if (haveArtist)
					{
						text += artist;
						if (haveYear)
							text += ", " + year;
					}
					else if (haveYear)
					{
						text += year;
					}
					text += ")";
				}
				else
				{
					text = item.title;
				}
				// The URL is appended only on the titled path; the untitled path below already
				// uses the URI as the whole text.
				if (item.hasUrl())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
					text = item.uri;
			}
		}
		// The format is applied even when text is still empty, so the returned string is the bare
		// listening_to text in that case.
		return getString(R.string.listening_to, text);
	}

	/**
	 * requestCode 1, 2 or 3 selects ringtone, notification or alarm. The request is stored first
	 * so the permission result handler can finish it. With storage permission already granted the
	 * save runs at once and the pending fields are cleared. Otherwise a rationale dialog or a
	 * direct permission request follows, and onRequestPermissionsResult completes the save.
	 */
	private void saveWithPermission(int requestCode, int type)
	{
		permissionRequestCode = requestCode;
		permissionRingtoneType = type;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			// A code outside 1 to 3 saves nothing here, but the pending fields are still cleared
			// below.
			switch (requestCode)
			{
				case 1:
					setRingtone(type, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(type, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionRingtoneType = -1;
		}
		else
		{
			// The rationale path asks the user first; the permission request is made only from the
			// dialog's OK button.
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
										// Uses the stored field rather than the parameter; at this
										// point they hold the same value unless another save
										// request has replaced it.
										ActivityCompat.requestPermissions(
												Audio230345.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// The Cancel button routes here through the shared
										// listener; clearing the pending fields stops a later
										// result from saving a stale position.
										permissionRequestCode = -1;
										permissionRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Back or an outside tap also drops the pending save.
								permissionRequestCode = -1;
								permissionRingtoneType = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
	}

	/**
	 * From Android 6.0 (API 23) changing system ringtones needs the special write-settings grant,
	 * which Settings.System.canWrite reports; older versions need no such grant, so the answer is
	 * true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Stores the pending save, then explains the need for the write-settings grant. OK opens the
	 * system screen for this package with request code 50, and onActivityResult re-checks the
	 * grant and resumes through saveWithPermission with the stored code and position.
	 */
	private void requestWriteSettingsThenSave(int requestCode, int type)
	{
		permissionRequestCode = requestCode;
		permissionRingtoneType = type;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package: URI selects this app's entry on the system
								// write-settings screen.
								intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionRingtoneType = -1;
					}
				});
	}

	/**
	 * Called from the stream metadata listener. Task and pending item are cleared at once so a
	 * state save meanwhile does not record an unfinished fetch, and the dialog work is posted to
	 * the main-thread handler.
	 */
	void showTrackInfo(AudioItem item, TrackInfo2 info)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Removing dialog 3 dismisses the progress dialog and discards it, so a
						// later showDialog(3) builds a fresh one.
						removeDialog(3);
						if (info != null && info != TrackInfo2.empty())
						{
							// With a song title, the title becomes the item title, a blank line
							// and the song. Example: item "Radio X" and song "Y" give "Radio X",
							// an empty line, then "Y".
							String endl = System.getProperty("line.separator");
							trackInfoTitle = info.getSongTitle().length() > 0 ?
									item.title + endl + endl + info.getSongTitle() : item.title;
							// Five lines: online or offline (status 0 means offline), current and
							// unique listeners, peak, maximum and bitrate.
							trackInfoShoutcast = getString(
									info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
									+ endl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
									+ endl + getString(R.string.metadata_peak_listeners, info.peakListeners)
									+ endl + getString(R.string.metadata_max_listeners, info.maxListeners)
									+ endl + getString(R.string.metadata_bitrate, info.bitrate);
						}
						else
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						// Live metadata fills only the title and stream status, so artist, album
						// and year are blanked to hide their sections in dialog 2.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						// Set before showDialog(2) because onPrepareDialog fills the views only
						// while this flag is true.
						showingTrackInfo = true;
						showDialog(2);
						hasNewErrorHtml(item.uri);
					}
				});
			}
	}

	/**
	 * SHUFFLE tints the current icon with the active color. Every other mode restores the shuffle
	 * icon and the inactive tint. A missing button is ignored.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The local playlist is always reshuffled when shuffle is turned on. The service's playlist is
	 * reshuffled only if hasSameOrder reports it doesn't match ours. The mode is stored in the
	 * shared preferences file, and commit() writes it before returning.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		Playlist servicePlaylist = null;
		if (playlist != null)
		{
			// The mode is applied to the local playlist before the service's, so the service's
			// order can be compared against the one just produced.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// When the service's list already has this order it is left alone, so the service
				// keeps the order the list shows.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}
		// The indicator and stored mode change even when no playlist or service exists yet, so the
		// choice applies to the next playlist built.
		updateShuffleIndicator(shuffleMode);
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
		// Menu callers pass null, so only the on-screen indicator button produces a toast.
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * ONE_TRACK shows the repeat-one icon tinted active, ALL_TRACKS the repeat icon tinted active,
	 * and OFF the repeat icon tinted inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			switch (repeatMode)
			{
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, updates the indicator, stores
	 * REPEAT_MODE with a synchronous commit, and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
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
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The same click listener serves both buttons, so callers tell OK from Cancel by switching on
	 * `which`; the cancel listener covers dismissal by back or outside tap.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener confirmListener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog confirmDialog = builder.create();
		confirmDialog.show();
	}

	/**
	 * Exactly one of play and pause is visible after this call; the views are looked up lazily
	 * because onStop and onCreate order can leave the fields null.
	 */
	private void updatePlayPauseButtons(boolean showPause)
	{
		// show pause and hide play only while this playlist is the one being played
		showPause = (showPause && isPlayingPlaylist());
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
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
	 * False when the cache service is not bound or the URI is empty; otherwise it checks whether
	 * the file at the cache service's path for that URI exists.
	 */
	private boolean cachedFileExists(String uri)
	{
		return (cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists());
	}

	/**
	 * Looks the view up lazily and does nothing if the layout has no such view.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Stores statusText before the view check so the text is kept even when the title view is
	 * absent.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Builds the event name from the lowercased "Audio", giving "audio_event".
	 */
	private static String getEventName()
	{
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Starts a fresh expansion of the resource track lists. An expander configured with the stored
	 * modes is built and handed to the manager through its static slot, then the EXPAND service
	 * intent carries the resource array ids and file name. The result returns as
	 * PLAYLIST_EXPANDED, and updateRefreshMenu shows progress now or once the menu exists.
	 */
	private void expandPlaylist()
	{
		Intent loadIntent = new Intent(
				"com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio230345_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio230345/playlist_712534_617121_230345";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// The manager reads its input from this static slot, so it must be set before the service
		// starts.
		Audio230345_PlaylistManager.setCurrentPlaylist(expander.build());
		loadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio230345_track_files);
		loadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio230345_track_titles);
		loadIntent
				.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio230345_track_descriptions);
		loadIntent
				.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio230345_track_types);
		loadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
				"Audio230345_playlist.json");
		// Asks the manager to write the file after expanding, which is why the PLAYLIST_EXPANDED
		// handler does not call savePlaylist itself.
		loadIntent.putExtra(
				"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);
		updateRefreshMenu();
	}

	/**
	 * Creates the PlaylistAdapter once and later swaps only its playlist. It restores the scroll
	 * position saved by savePlaybackState and runs a pending autoplay when both the playlist and
	 * the service are available.
	 */
	private void setupAdapter()
	{
		// Returns early when called before onCreate has found the list view.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio230345);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex lives in the activity's private preferences, written by savePlaybackState;
			// 0 shows the top of the list.
			int scrollTo = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(scrollTo);
		}

		if (pendingAutoplay)
		{
			// If the service is not bound yet, pendingAutoplay stays set so onServiceConnected can
			// start playback instead.
			if (playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// Example: service paused on a different playlist, so autoplay starts track 0;
				// paused on this playlist, so it stays paused where it was.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist))
				{
					// if state is idle or (paused and different playlist), then auto-start playlist
					playTrack(0);
				}
				pendingAutoplay = false;
			}
		}
	}

	/**
	 * Named preferences file shared by the shuffle and repeat getters and setters, separate from
	 * the activity-private file used for scroll and playback state.
	 */
	private SharedPreferences getPrefs()
	{
		return (getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE));
	}

	/**
	 * Reads REPEAT_MODE by enum name, defaulting to OFF when unset; an unknown stored name makes
	 * valueOf throw IllegalArgumentException. The playlist and service fallbacks apply only when
	 * no preferences object is returned.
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
	 * Same pattern as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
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
	 * Stores the first completely visible row (0 when none is, since the layout manager reports
	 * -1), plus the playlist's playback state and current index, all with one synchronous commit.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topItem == -1)
				topItem = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", topItem);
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
	 * True only when a service reference exists and its playlist matches this one; most UI updates
	 * and the broadcast receiver are gated on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * True for a non-null string different from lastErrorHtml; while lastErrorHtml is null any
	 * non-null string counts as new.
	 */
	private boolean hasNewErrorHtml(String html)
	{
		return (html != null && !html.equals(lastErrorHtml));
	}

	/**
	 * Returns true when no telephony manager exists or the phone type is anything other than
	 * PHONE_TYPE_NONE; the ringtone menu entry and ringtone saves depend on it.
	 */
	private boolean isNotPhone()
	{
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * With the refresh item present its action view is expanded now; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void updateRefreshMenu()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred request, so a menu created later does not start progress.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar on each call, since onStop clears the field. The bar is disabled
	 * unless this playlist is the one the service holds. Otherwise it takes the duration, position
	 * and time labels from the prepared service, starts the one-second progressUpdater while
	 * playing, installs the drag listener and sets play or pause visibility.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingPlaylist())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is fetched only when the view reference is null, which playTrack
					// arranges so a newly started track shows its text.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					// -1 means the service has no position yet, shown as 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
					{
						// post runnable to update progress
						seekBar.postDelayed(progressUpdater, 1000);
					}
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
						// fromUser skips updates made by setProgress itself. A drag seeks only
						// while this playlist is playing, but the time label follows the thumb in
						// every case.
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Hands the current playlist to the manager's static slot, then asks it to write the JSON
	 * file; the PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylist()
	{
		Intent loadIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.action.SAVE",
				null, this, Audio230345_PlaylistManager.class);
		loadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
				"Audio230345_playlist.json");
		Audio230345_PlaylistManager.setCurrentPlaylist(playlist);
		startService(loadIntent);
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the track it is on. If the
	 * service holds a different playlist that does not match the loaded one, nothing changes.
	 * Otherwise the service's own index is kept when it still points at the service's current
	 * item; if not, that item is found in the loaded list by item, then by URI. The service's
	 * playback state is copied over before the playlist is set.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// Callers assign playlist to loadedPlaylist first, so this compares the service's
				// list with the loaded one.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.matches(loadedPlaylist))
						return;
					// see if we can keep the playlist's current index
					int playingIndex = servicePlaylist.getCurrentIndex();
					// Example: the service is on index 4, but its item 4 is no longer the item it
					// is playing, so the loaded list is searched for the playing item instead.
					if (playingIndex == -1 ||
							!AudioItem.areSame(
									servicePlaylist.getItem(playingIndex),
									audioService.getCurrentItem()))
					{
						// match the index of the loaded playlist to the item the service is playing
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							playingIndex = loadedPlaylist.indexOf(currentItem);
							// might have to search by URI
							if (playingIndex == -1)
								playingIndex = loadedPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							playingIndex = -1;
						}
					}
					// An index that could not be found (-1) leaves the loaded playlist's own index
					// unchanged.
					if (loadedPlaylist.isValidIndex(playingIndex))
						loadedPlaylist.setCurrentIndex(playingIndex);
				}
				// Runs whether or not the index was carried over, so the list rows reflect what
				// the service is doing.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A service with no playlist at all receives the loaded one directly.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Selects the row, gives the service this playlist and starts its play action for that index.
	 * The list view must exist, which onCreate ensures before any caller can run. When not yet
	 * bound, the same intent is used to bind and onServiceConnected refreshes the UI; otherwise it
	 * refreshes now.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem) adapter.getItem(index);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes refreshPlayerUi fetch the service's now-playing text.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int typeMessage;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				typeMessage = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeMessage = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeMessage = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeMessage);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid position, item not live,
	 * and no ringtone request when isNotPhone() is false. Each failure shows a long toast.
	 * Otherwise SetRingtoneService is started with the item, the playlist folder and the type.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		else
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null)
				{
					if (item.type.isLive())
					{
						String message = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!isNotPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Receives the bound AudioService. It refreshes the controls, starts blinking when paused,
	 * reconciles the service's playlist with this one, and runs a pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			// The service hands back a ServiceBinder whose serviceRef yields the AudioService
			// instance.
			ServiceBinder binder = (ServiceBinder) rawBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service receives this playlist without starting playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// When the lists match, the activity adopts the service's object so index and
					// state stay shared, and the adapter switches to it.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// Pending autoplay starts track 0 once the service is available, if the service is
				// idle or paused on a different playlist.
				if (pendingAutoplay)
				{
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !samePlaylist))
						playTrack(0);
					pendingAutoplay = false;
				}
			}
			// Indicators come from stored preferences so they are right even when no playlist
			// exists yet.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Stores the bound cache service and asks it to persist its state under this activity's cache
	 * file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			ServiceBinder binder = (ServiceBinder) rawBinder;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			cacheService.requestSave("Audio230345_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			loadTask = null;
		}
	};

	/**
	 * Registered in onStart for SetRingtoneService's success and error broadcasts.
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

	/**
	 * Each tick flips the current-time label between visible and invisible. Pausing starts it;
	 * Preparing, Stopped, Playing and onDestroy stop it, and the state handlers then force the
	 * label visible.
	 */
	private final BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			TextView requestedView = Audio230345.this.currentTimeView;
			if (requestedView != null)
			{
				if (blinkVisible)
					requestedView.setVisibility(View.VISIBLE);
				else
					requestedView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Handles AudioService broadcasts only while this playlist is the one in the service. State
	 * changes set the controls, title and blinking, position changes move the seek bar, and text
	 * and error broadcasts set the title.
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
				String stateName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
				intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name; a missing name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Preparing shows pause at once, resets progress to 0:00 and stops the blink.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						// onStop clears the seek bar field, so it is looked up again here.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						// Playing rebuilds the player UI, which also restarts the one-second
						// progress updater.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so each one's play state marker
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing extra reads as 0.
					int seekPosition = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String msg = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
				// Example: empty text becomes the no_track string; non-empty text while the
				// service is stopped is blanked, unless the title currently reads no_track.
				if (msg == null || msg.length() == 0)
					msg = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						msg = "";
				}
				setTrackTitle(msg);
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action))
			{
				// A null message leaves the title unchanged.
				String msg = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}

	/**
	 * Handles the playlist manager's replies: a loaded or expanded playlist is installed, a failed
	 * load falls back to expanding, and an expansion error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when the service has no playlist or
				// is on the old one, so it should take the new one.
				boolean isPlaying = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio230345_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// Stored modes override whatever the file or expansion produced.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Synced before setupAdapter so a pending autoplay there sees the service's
					// updated playlist.
					syncServicePlaylist(playlist);

					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is written back. The expanded branch below skips this,
					// since expandPlaylist already asked the manager to save.
					savePlaylist();

					// if we have audio service, update the current playlist
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Refreshed after the service has the new playlist so isPlayingPlaylist
					// compares against it.
					refreshPlayerUi();
					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the manager reports no loaded playlist, the track lists are expanded from
				// scratch.
				expandPlaylist();
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlaying = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio230345_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					setupAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// if we have audio service, update the current playlist
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Progress stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The status comes as an enum name; only ERROR_EXPANDING changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Background pass that reconciles the cache service's entries with the playlist and the audio
	 * service. Its activity field must be set before execute, since doInBackground reads
	 * everything through it. It returns a Boolean saying whether any entry changed, and
	 * onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio230345 activity;

		@Override
		protected final Object doInBackground(Object[] arr0)
		{
			boolean notify = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// A flagged entry keeps its flag only when caching is enabled and its file exists;
				// in every other case the flag is cleared.
				boolean removeMissing = CachePreferences.isCacheEnabled();
				boolean downloadQueuedItems = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When this playlist isn't the one in the service, items are compared against
					// AudioItem.empty() rather than null, so matches is never given null.
					AudioItem currentItem = null;
					// Using AudioItem.empty() for a foreign playlist means no item matches as
					// current, so every PLAYING or STREAMING mark is reset below.
					if (isPlaying)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					int size = activity.playlist.size();
					for (int i=0; i<size; ++i)
					{
						// Checked per item so cancel(true) from onStop ends the loop at the next
						// item.
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.flagged && !(removeMissing && activity.cachedFileExists(uri)))
								{
									activity.cacheService.setFlag(uri, false);
									notify = true;
								}
								CacheItem.CacheState state = cacheItem.state;

								// Queued entries start downloading only when auto-download is on
								// and the item is cacheable and not a live stream.
								if (downloadQueuedItems && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLive())
										activity.cacheService.download(item.uri, false, false);
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// marked as playing or streaming, but not the item being played
									if (!isPlaying || !isCurrentItem)
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										notify = true;
									}
								}
							}
							// The current item's cache state mirrors the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; other states leave it as
							// set above.
							if (isPlaying && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									notify = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									notify = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the flag cleanup runs.
					int size = activity.playlist.size();
					for (int i=0; i<size; ++i)
					{
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.contains(uri)
									&& activity.cacheService.getItem(uri).flagged
									&& !(removeMissing && activity.cachedFileExists(uri)))
							{
								activity.cacheService.setFlag(uri, false);
								notify = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(notify);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// onPostExecute runs on the main thread, so the adapter can be notified directly.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Updates the seek bar and time label from the service, then re-posts itself every 1000 ms
	 * while the service plays; once playback stops the chain ends until refreshPlayerUi starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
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
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void setContentView()
	{
		// Called by the base activity to install this screen's layout.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Audio230345_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the static checker shared by all instances.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A backgroundColor of -1 leaves the controls' background unchanged; the action color is
	 * always passed on to applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int actionColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(actionColor);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * An actionColor of -1 means none was supplied, and the toolbar theme's primary color is used
	 * if one resolves. The inactive color defaults to the active one, unless the theme provides
	 * its own through getInactiveColor.
	 */
	private void applyToolbarTheme(int actionColor)
	{
		if (actionColor == -1)
		{
			// If the theme defines no toolbar theme (id 0), activeColor keeps its current value.
			int resId = ThemeUtils.resolveResourceId(Audio230345.this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				actionColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio230345.this, resId));
				activeColor = actionColor;
			}
		}
		else
		{
			activeColor = actionColor;
		}
		// Without a themed inactive color both colors end up the same.
		inactiveColor = activeColor;
		int resId = ThemeUtils.resolveResourceId(Audio230345.this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			actionColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio230345.this, resId), activeColor);
			inactiveColor = actionColor;
		}

		// Playback controls and time labels use the active color, and both indicators start with
		// the inactive color until the update methods tint an active mode.
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(activeColor);
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(activeColor);
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		text = (TextView) findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(activeColor);
	}

	/**
	 * Binds AudioService with its START action (once, guarded by serviceBindRequested), binds the
	 * cache service, and registers the three receivers that onStop removes. Binding completes
	 * later on the main thread, so refreshPlayerUi here often runs with no service and leaves the
	 * seek bar disabled.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// The null checks stop a receiver from being registered twice; onStop unregisters it and
		// sets the field back to null.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, audioFilter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, playlistFilter);
		}
		refreshPlayerUi();
	}

	/**
	 * Keeps the share item only when showShareAction is set, and the refresh item only when
	 * needRefreshAction is set. A refresh progress request made before the menu existed is
	 * replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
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
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				updateRefreshMenu();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null)
			{
				int id = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				MenuItem item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null)
			{
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The menu item id carries the playlist position and the group id carries the action, matching
	 * the menu.add(group, position, ...) calls in onCreateContextMenu. Groups 1 to 3 also serve as

	 * the permission request codes handled in onRequestPermissionsResult.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// position of the selected item is the id of the menu item
		int position = item.getItemId();
		// -1 marks items not created by onCreateContextMenu, which the base class handles.
		if (position == -1)
			return super.onContextItemSelected(item);
		int type = item.getGroupId();
		Intent intent;
		switch (type)
		{
			case 1: // ringtone
				if (allowRingtone)
				{
					// The write-settings grant is checked first; storage permission is then
					// handled inside saveWithPermission. Example on Android 6.0 or later without
					// the grant: settings screen, onActivityResult(50), saveWithPermission(1,
					// position), optional permission prompt, then setRingtone(position,
					// TYPE_RINGTONE).
					if (canWriteSettings())
						saveWithPermission(1, position);
					else
						requestWriteSettingsThenSave(1, position);
				}
				break;
			case 2: // notification sound
				if (allowNotificationSound)
				{
					if (canWriteSettings())
						saveWithPermission(2, position);
					else
						requestWriteSettingsThenSave(2, position);
				}
				break;
			case 3: // alarm sound
				if (allowAlarmSound)
				{
					if (canWriteSettings())
						saveWithPermission(3, position);
					else
						requestWriteSettingsThenSave(3, position);
				}
				break;
			case 4: // share
				if (allowShare)
				{
					intent = null;
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							String msg = buildNowPlayingText(selectedItem);
							// Falls back to the label from AppColors when the built text is empty.
							if (msg.length() == 0)
								msg = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
						}
						else
						{
							String message = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						String message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			case 6: // track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.type.isLive();
						// Dialog 3 reads pendingItem in onPrepareDialog to choose and start the
						// metadata task.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Downloads the item, through the bound cache service or, when unbound, by a DOWNLOAD
			// intent whose AUTOPLAY extra is true, matching the true passed in the bound call.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, true);
						}
						else
						{
							Intent serviceIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// As case 11, but with false for the last argument and for AUTOPLAY.
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, false);
						}
						else
						{
							Intent serviceIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				// play
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause is sent only when this playlist is playing and the selected row is its current
			// track.
			case 16:
				// pause
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				// stop
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// For the current track, playback seeks to 0 and the cached item version is reset to
			// 0; for any other row only the version is reset, and only with a bound cache service.
			// The list is redrawn when either happened.
			case 18: // start over
				if (audioService != null && playlist != null)
				{
					boolean notify = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemVersion(playlist.getUri(position), 0);
						notify = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemVersion(playlist.getUri(position), 0);
						notify = true;
					}
					if (notify)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file directly or, when unbound, with a DELETE intent to the cache
			// service.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent serviceIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio230345_activity_title);
		// Setting the inflated id to NO_ID lets the inflated controls keep their own ids, which
		// the lookups below rely on.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		{
			ImageButton button = (ImageButton) findViewById(R.id.prev);
			if (button != null)
				button.setOnClickListener(this);
		}
		{
			ImageButton button = (ImageButton) findViewById(R.id.next);
			if (button != null)
				button.setOnClickListener(this);
		}
		{
			ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
			if (button != null)
				button.setOnClickListener(this);
		}
		{
			ImageButton button = (ImageButton) findViewById(R.id.indicator_repeat);
			if (button != null)
				button.setOnClickListener(this);
		}

		// The list view and its layout manager are set up before any code that can call playTrack
		// or setupAdapter.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1)
			themeColor = AppColors.getDefaultColor(this);

		boolean getTrackInfo = false;
		// Restores the state written by onSaveInstanceState. A saved pendingItem means a metadata
		// fetch was cut off, which sets getTrackInfo.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				getTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Autoplay is armed only on a fresh launch, not when the activity is recreated.
		pendingAutoplay = (savedInstanceState == null);
		// If the manager is already loading, no new request is made; the result arrives through
		// PlaylistManagerReceiver.
		boolean bundledPlaylist = Audio230345_PlaylistManager.isLoading(this);
		if (!bundledPlaylist)
		{
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio230345_track_types,
					R.array.Audio230345_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				// Example: a normal launch loads a saved playlist up to 86400000 ms (one day) old;
				// with track info showing or pending, the maximum age is 0.
				boolean allowCache = (showingTrackInfo == false && getTrackInfo == false);
				long maxAgeMillis = (allowCache ? 86400000L : 0);
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Playlists without expandable tracks are built straight from the resource arrays
				// on this thread and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio230345/playlist_712534_617121_230345";
				expander = expander.fromResources(
						this,
						R.array.Audio230345_track_files,
						R.array.Audio230345_track_titles,
						R.array.Audio230345_track_descriptions,
						R.array.Audio230345_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				Playlist expanded = expander.build();
				this.playlist = expanded;
				setupAdapter();
			}
		}
		else
		{
			// Recreation keeps the restored flags; only a fresh launch computes them.
			if (savedInstanceState == null)
			{
				// need refresh button only if has expandable tracks
				needRefreshAction = Playlist.isExpandable(this,
						R.array.Audio230345_track_types,
						R.array.Audio230345_track_files);
				playlistIsExpandable = needRefreshAction;
			}
			// Restores the refresh progress if an expansion is still running.
			if (Audio230345_PlaylistManager.isExpanding(this))
				updateRefreshMenu();
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Colors come from the theme now; onToolbarSwatchReady may replace them later.
		applyToolbarTheme(-1);
	}

	/**
	 * Saves the track info dialog state, status text and refresh flags for onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Written only when present, so onCreate treats its presence as an interrupted fetch.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastErrorHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the dialog is up; otherwise the last stored
		// value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

    /**
     * Request code 50 is the write-settings screen. With the grant now present and a save pending,
     * the save resumes through the storage permission step; without the grant the pending save is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && permissionRingtoneType != -1)
                    {
                        saveWithPermission(permissionRequestCode, permissionRingtoneType);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shuffle choices also fall through to the base class because they leave consumed false, while
     * repeat choices are consumed only when a playlist exists.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		int id = item.getItemId();
		switch (id)
		{
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				consumed = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so setupAdapter can restore it
				// when the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			case R.id.share:
				String msg = "";
				// A prepared service supplies the now-playing text (skipped when it is the
				// no_track string) and its item's URL; otherwise the playlist's current item is
				// described, and an empty result falls back to the app label.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
						msg = getString(R.string.listening_to, title);
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasUrl())
					{
						if (msg.length() > 0)
							msg += " ";
						msg += item2.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						msg = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (msg.length() == 0)
					msg = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				consumed = true;
				break;
		}
		return (consumed ? true : super.onOptionsItemSelected(item));
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. It then
	 * cancels the cache sync, unbinds both services, unregisters receivers and drops cached views.
	 * Resetting serviceBindRequested lets the next onStart bind again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistIsExpandable && !Audio230345_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Stops the blinker, cancels any metadata fetch and drops the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		blinker.stop();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * Asks the manager to load the saved JSON file no older than maxAge milliseconds; the reply is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.action.LOAD", null,
				this, Audio230345_PlaylistManager.class);
		loadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
				"Audio230345_playlist.json");
		loadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(loadIntent);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Loads the banner again into the content ad layout when the base class reports a delayed
		// ad load.
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, layout);
	}

	/**
	 * Only expandable playlists react: a manager status of EXPANDED triggers a new expansion,
	 * SAVED reloads the file with a one-day maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistIsExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio230345_PlaylistManager.readStatus(this);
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

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id is the action and its item id is the row position, which
	 * onContextItemSelected decodes. An invalid position adds nothing, and a null item loses only
	 * the track info entry.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only when isNotPhone() is true, matching the check in
			// setRingtone.
			if (allowRingtone && isNotPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (allowNotificationSound)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (allowAlarmSound)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (allowShare)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dialog 2 is the track info view, whose OK and cancel both clear showingTrackInfo. Dialog 3
	 * is an indeterminate progress dialog whose cancel stops the running metadata task.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface value)
					{
						// Cancelling acts only while a task is set; after the task finishes, its
						// own code removes the dialog.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pdialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Dialog 3 starts the metadata fetch for pendingItem each time it is shown; dialog 2 fills
		// its sections from the trackInfo fields.
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 3:
				if (pendingItem != null)
				{
					final AudioItem audioItem = pendingItem;
					if (audioItem.type.isLive())
					{
						// A live stream is queried only when hasNewErrorHtml accepts its URI;
						// otherwise the dialog opens at once with empty info.
						if (hasNewErrorHtml(audioItem.uri))
						{
							pendingItem = audioItem;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(TrackInfo2 trackInfo)
								{
									showTrackInfo(audioItem, trackInfo);
								}
							};
							StreamMetadataTask task = new StreamMetadataTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
						else
						{
							showTrackInfo(audioItem, TrackInfo2.empty());
						}
					}
					else
					{
						pendingItem = audioItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(final TrackInfo2 metadata)
							{
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											trackInfoTitle = audioItem.title;
											if (metadata != null && metadata != TrackInfo2.empty())
											{
												trackInfoAlbum = metadata.album;
												trackInfoArtist = metadata.artist;
												trackInfoYear = metadata.year;
											}
											else
											{
												trackInfoAlbum = "";
												trackInfoArtist = "";
												trackInfoYear = "";
											}
											trackInfoShoutcast = "";
											trackInfoDescription = audioItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
						if (audioItem.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							this.trackInfoTask = task;
							try
							{
								String file = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "sounds" and URI "a.mp3" open the asset
								// "sounds/a.mp3"; a null or empty folder uses the URI alone.
								if (folder != null && !"".equals(folder))
									file = folder + "/" + file;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
							}
							catch (IOException e)
							{
								// unable to open the asset
								e.printStackTrace();
								// If the asset cannot be opened, the fetch state is cleared and
								// the progress dialog replaced by an error toast on the main
								// thread.
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											Toast.makeText(Audio230345.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							// Items that are neither live nor assets have their URI read by
							// FileInfoTask.
							FileInfoTask task = new FileInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
					}
				}
				else
				{
					// Shown with no pending item, the progress dialog is removed and an error
					// toast shown.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								Toast.makeText(Audio230345.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			case 2:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (view != null)
					{
						view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title)));
					}
					View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
					View viewLine = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section follows the same rule: non-empty text shows heading, divider
					// and text, and empty or null text hides all three.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (viewHeading != null)
							viewHeading.setVisibility(View.VISIBLE);
						if (viewLine != null)
							viewLine.setVisibility(View.VISIBLE);
						if (view != null)
						{
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (viewHeading != null)
							viewHeading.setVisibility(View.GONE);
						if (viewLine != null)
							viewLine.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}
					viewHeading = trackInfoView.findViewById(R.id.album_heading);
					viewLine = trackInfoView.findViewById(R.id.album_line);
					view = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (viewHeading != null)
							viewHeading.setVisibility(View.VISIBLE);
						if (viewLine != null)
							viewLine.setVisibility(View.VISIBLE);
						if (view != null)
						{
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (viewHeading != null)
							viewHeading.setVisibility(View.GONE);
						if (viewLine != null)
							viewLine.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}
					viewHeading = trackInfoView.findViewById(R.id.year_heading);
					viewLine = trackInfoView.findViewById(R.id.year_line);
					view = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (viewHeading != null)
							viewHeading.setVisibility(View.VISIBLE);
						if (viewLine != null)
							viewLine.setVisibility(View.VISIBLE);
						if (view != null)
						{
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (viewHeading != null)
							viewHeading.setVisibility(View.GONE);
						if (viewLine != null)
							viewLine.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}
					viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (viewHeading != null)
							viewHeading.setVisibility(View.VISIBLE);
						if (viewLine != null)
							viewLine.setVisibility(View.VISIBLE);
						if (view != null)
						{
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (viewHeading != null)
							viewHeading.setVisibility(View.GONE);
						if (viewLine != null)
							viewLine.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}
					viewHeading = trackInfoView.findViewById(R.id.description_heading);
					viewLine = trackInfoView.findViewById(R.id.description_line);
					view = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (viewHeading != null)
							viewHeading.setVisibility(View.VISIBLE);
						if (viewLine != null)
							viewLine.setVisibility(View.VISIBLE);
						if (view != null)
						{
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the dialog has laid out its
								// content; scrolling earlier would have no height to move in.
								scrollView.post(new Runnable()
								{
									@Override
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
						if (viewHeading != null)
							viewHeading.setVisibility(View.GONE);
						if (viewLine != null)
							viewLine.setVisibility(View.GONE);
						if (view != null)
							view.setVisibility(View.GONE);
					}
				}
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves scroll and playback state each time the activity leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Set when a non-configuration instance is retained and cleared in onPause.
	 */
	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Routes the control buttons: play, pause and stop go to the service, previous and next go to
	 * the service or the local list, and the indicators toggle shuffle and cycle repeat.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						// Play hands this playlist to the service and plays its current index, or
						// 0 without a playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent pauseIntent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						pauseIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX",
								(playlist != null ? playlist.getCurrentIndex() : 0));
						pauseIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE",
								0);
						startService(pauseIntent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null)
					{
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null)
					{
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case R.id.prev:
					// While this playlist plays, the service skips; otherwise only the local
					// cursor moves and the list is redrawn to show the new current row.
					if (isPlayingPlaylist())
					{
						Intent stopIntent = new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingPlaylist())
					{
						Intent stopIntent = new Intent(audioService.getNextAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
					// state.
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					else
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();
					// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
					// for each.
					switch (repeatMode)
					{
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
						default:
							break;
					}
					break;
			}
		}
	}

	/**
	 * Codes 1 to 3 come from saveWithPermission. On a grant the stored position is saved as
	 * ringtone, notification or alarm sound; a denial saves nothing. The pending fields are
	 * cleared afterwards in every case, including codes the base class handles.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
	                                       final int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionRingtoneType = -1;
	}
}
