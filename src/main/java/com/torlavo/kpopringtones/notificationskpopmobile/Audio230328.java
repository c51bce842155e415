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
 * Lists the tracks of one playlist with music controls; binds to AudioService while started,
 * receives its broadcasts, has the playlist manager load, save or expand the list, and offers
 * items as ringtone, notification or alarm sound.
 */
public class Audio230328 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

	// contents of the track info dialog
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// text currently shown as the track title
	private String statusText;

	// broadcast receivers registered in onStart() and unregistered in onStop()
	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private CacheStatusTask cacheTask;

	// inflated in onCreateDialog() and filled in onPrepareDialog()
	private View trackInfoView;

	// type of audio currently playing
	private PlayerType streamType = PlayerType.STREAM;

	private Toast toast=null;
	AudioItem pendingItem;
	TrackInfoTask currentLoadTask;
	/**
	 * Uri of the last live stream whose status query gave no info; that stream is not queried
	 * again until another stream fails.
	 */
	volatile String lastBadHtml;
	
	// data backing the current list
	private Playlist playlist;

	boolean showingTrackInfo;

	// objects holding specific data
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	// colors
	int themeColor = -1;
	/**
	 * Both colors are replaced by applyToolbarColors(), which onCreate() calls.
	 */
	private int primaryColor = -536870913;  // default for contents of toolbar
	private int accentColor = -536870913;   // default for the shuffle and repeat indicators
	private int toolbarColor;

	// pending permission request and the list position it applies to
	private int pendingRequestCode = -1;
	/**
	 * Both are -1 when no request is pending, and every outcome of a request resets them together.
	 */
	private int pendingRingtoneType = -1;

	// component binding and lifecycle
	private AudioService playerService;
	/**
	 * serviceBinding is set when bindService() is called; onStart() binds only when neither flag
	 * is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	// flags used to enable or disable specific menu items
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	// if true, show the share action item on the action bar instead of in the overflow menu
	private boolean shareEnabled = false;
	private boolean shareOnActionBar = false;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh action should show as busy before the menu item exists;
	 * onCreateOptionsMenu() then starts it. It survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;

	// flags for the first playback on a fresh start and for the refresh action
	private boolean needsInitialLoad;
	private boolean needRefreshAction;

	// flag indicating whether the playlist can be expanded from remote sources
	private boolean playlistExpandable;

	// flag indicating whether activity is being destroyed temporarily to reload an alternate layout
	private boolean retainingInstance;

	// general widgets
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// handler for posting to the UI thread
	private final Handler handler = new Handler();

	private LoadTask adLoadTask;

	// current visibility of the blinking time display
	private boolean blinkVisible = false;

	// build descriptive string for selected item
	private String describeItem(AudioItem item) {
		String info = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String appender = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title "T", album "Al", no artist and year "Yr" give "T (Al, Yr)"; a
				// linked item then gets " " and its uri appended.
				if (hasAlbum || hasArtist || hasYear) {
					appender += " (";
					if (hasAlbum) {
						appender += album;
						if (hasArtist) {
							appender += ", " + artist;
						}
						if (hasYear) {
							appender += ", " + year;
						}
					} else {
						if (hasArtist) {
							appender += artist;
							if (hasYear) {
								appender += ", " + year;
							}
						} else {
							if (hasYear) {
								appender += year;
							}
						}
					}
					appender += ")";
				}
				if (item.hasUrl()) {
					if (appender.length() > 0) {
						appender += " ";
					}
					appender += item.uri;
				}
				title = appender;
			} else {
				title = item.uri;
				if (title == null || title.length() <= 0) {
					title = "";
				}
			}
			info = title;
		}
		// The result is always wrapped in the listening_to string, even for a null item.
		return getString(R.string.listening_to, info);
	}

	// set the content view of the activity
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// build the context menu for the long-pressed list item
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Group ids 6, 1, 2, 3 and 4 are decoded in onContextItemSelected(); the item id carries
		// the list position. An invalid position leaves the menu empty.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with a phone.
			if (ringtoneEnabled && hasTelephony()) {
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
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		// record analytics
		String eventName = analyticsEventName();
		String label = getActivityTitleForAnalytics();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// call the superclass and set the activity title
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio230328_activity_title);

		// set up the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 leaves the inflated root with the id it has in its layout, which
			// onToolbarSwatchReady() looks up.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// set up the Play and Pause buttons or indicators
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

		// establish listeners for the Previous and Next controls
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// set up a click listener on the shuffle indicator
		ImageButton shuffleDisplay = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleDisplay != null) {
			shuffleDisplay.setOnClickListener(this);
		}

		// set up a click listener on the repeat indicator
		ImageButton repeatDisplay = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatDisplay != null) {
			repeatDisplay.setOnClickListener(this);
		}

		// configure the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// set up the list items
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not set yet and is replaced by the app's default.
		if (themeColor == -1) {
			themeColor = AppColors.getDefaultColor(this);
		}

		// check whether track info is being shown or fetched
		boolean isMetadataBeingFetched = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A shown info dialog counts as a fetch in progress, which makes the playlist load
			// below pass an age of 0.
			isMetadataBeingFetched = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				isMetadataBeingFetched = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// start the first track automatically only on a fresh start
		needsInitialLoad = savedInstanceState == null;
		// load or build the playlist unless the playlist manager is already working on it
		if (!Audio230328_PlaylistManager.isLoadingOrExpanding(this)) {
			// Decided from the track type and file arrays; only an expandable list is loaded from,
			// saved to and expanded by the playlist manager.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio230328_track_types, R.array.Audio230328_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// load previously saved playlist, accepting a cached copy up to a day old
				loadPlaylist(!isMetadataBeingFetched ? 86400000L : 0L);
			} else {
				// build the playlist from local resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same path as in expandPlaylist(); the two must stay in step.
				expander.id = "Audio230328/playlist_712534_617121_230328";
				expander = expander.fromResources(this, R.array.Audio230328_track_files, R.array.Audio230328_track_titles, R.array.Audio230328_track_descriptions, R.array.Audio230328_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// On recreation the saved needRefreshAction and playlistExpandable are kept; only a
			// fresh start computes them again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio230328_track_types, R.array.Audio230328_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio230328_PlaylistManager.isExpanding(this)) {
			  // if playlist is being expanded, show the refresh action as busy
			  updateRefreshMenu();
			}
		}


		// Lets the hardware volume keys control music playback while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, ll);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// initialize the control colors from the toolbar theme
		applyToolbarColors(-1);

	}

	@Override
	public void onDelayedAdLoad() {
	  super.onDelayedAdLoad();
	  LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
	  AdManager.loadBanner(this, ll);
	}

	// create the track info dialog (2) and the progress dialog shown while it loads (3)
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case 3: {
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						// Cancel any ongoing task
						if (currentLoadTask != null) {
							currentLoadTask.cancel(true);
							currentLoadTask = null;
							// Clearing pendingItem keeps onSaveInstanceState() from storing it, so
							// a cancelled fetch is not restarted after recreation.
							pendingItem = null;
							// Removing instead of dismissing makes the next showDialog(3) create
							// and prepare a fresh dialog, which starts a new task.
							removeDialog(3);
						}
					}
				});
				return pd;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate the base menu to start
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// show the share item on the action bar if configured, otherwise remove it
		if (shareOnActionBar) {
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
		// keep the refresh item only for expandable playlists, starting its
		// progress indicator if a refresh was requested before the menu existed
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		blinkTimer.stop();

		// cancel any task we may be running and clear object references
		if (currentLoadTask != null) {
			currentLoadTask.cancel(true);
			currentLoadTask = null;
		}
		pendingItem = null;
		playerService = null;
	}

	// handle actions when an item is selected from the options menu;
	// items not handled here are passed to the superclass
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// retrieve the ID of the selected item
		int itemId = item.getItemId();
		boolean actionHandled = false;
		switch (itemId) {
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					actionHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					actionHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					actionHandled = true;
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				actionHandled = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved first so the rebuilt list can scroll back to it.
				savePlaybackState();
				expandPlaylist();
				String eventName = analyticsEventName();
				String label = getActivityTitleForAnalytics();
				actionHandled = true;
			}
			break;
			case R.id.share: {
				String data = "";
				// first, try service
				if (playerService != null && playerService.isPrepared()) {
					String title = playerService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						data = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = playerService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (data.length() > 0) {
							data += " ";
						}
						data += currentItem.uri;
					}
				}
				// fall back to playlist
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					data = describeItem(playlist.getCurrentItem());
				}
				// As a last resort the app's display name is shared.
				if (data.length() == 0) {
					data = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, data);
				startActivity(sharingIntent);
				actionHandled = true;
			}
			break;
			case R.id.stop: {
				if (playerService != null) {
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
				}
				actionHandled = true;
				break;
			}
		}
		// when a recognized item is handled, finish processing and return
		if (actionHandled) {
			return true;
		}
		// otherwise, fall back to implementation in the superclass
		else if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio230328_activity_title);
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
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// save the list position and playback state
	@Override
	protected void onPause() {
		super.onPause();

		// refreshList() reads the saved "listIndex" to scroll back.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// fill in the fields of the track info dialog
			case 2: {
				// Each field, with its heading and divider, is hidden when its value is null or
				// empty.
				if (showingTrackInfo && trackInfoView != null) {
					// set up title field if present
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					// show or hide the artist field
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// show or hide the album field
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// show or hide the year field
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// show or hide the shoutcast fields
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					// show or hide the description fields
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// restore the saved scroll position of the dialog
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text has been laid out;
								// trackInfoScrollY is 0 for fresh info and the saved offset after
								// recreation.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// start the task that fetches the track info
			case 3: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLive()) {
						// query the stream's status unless it already failed to give any
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackInfo2 trackInfo) {
									// remember a stream that gave no info so it is not queried again
									if (trackInfo == TrackInfo2.empty()) {
										lastBadHtml = item.uri;
									}
									showTrackInfo(item, trackInfo);
								}
							});
							currentLoadTask = streamTask;
							streamTask.execute(item.uri);
							// Leaving the case here keeps the fallback below for streams that
							// already failed once; those get an empty result at once, without a
							// new request.
							break;
						}
						showTrackInfo(item, TrackInfo2.empty());
					} else {
						pendingItem = item;
						TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 trackInfo) {
								showTrackInfo(item, trackInfo);
							}
						};
						if (item.isAsset()) {
							// load metadata from a local asset track
							AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
							currentLoadTask = assetTask;
							try {
								// asset path, inside the playlist's folder if it has one
								String uri = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									uri = folder + "/" + uri;
								}
								// openFd() throws when the asset is missing or stored compressed,
								// which the catch below turns into an info dialog with only the
								// item's own fields.
								AssetFileDescriptor afd = getAssets().openFd(uri);
								// run the Task
								assetTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								currentLoadTask = null;
								pendingItem = null;
								// show what is known so the progress dialog does not stay open
								if (handler != null) {
									// Posted rather than called directly, so removeDialog(3) runs
									// after the current showDialog(3) has finished instead of from
									// inside its prepare step.
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, TrackInfo2.empty());
										}
									});
								}
							}
						} else {
							// load metadata from a remote file
							FileInfoTask fileTask = new FileInfoTask(trackInfoCallback);
							currentLoadTask = fileTask;
							fileTask.execute(item.uri);
						}
					}
				} else {
					// nothing to fetch, so remove the progress dialog
					if (handler != null) {
						// Posted for the same reason: the progress dialog cannot be removed while
						// it is still being prepared.
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	// check the current shuffle and repeat modes in their submenus
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem checkedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = repeatMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// handle the music control buttons
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// The service gets the current playlist and a reset retry count; without a playlist
			// the track index defaults to 0.
			if (id == R.id.play) {
				if (playerService != null) {
					playerService.setPlaylist(playlist);
					playerService.startIndex = 0;
					Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
					startService(intent);
					String eventName = analyticsEventName();
					String label = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (playerService != null) {
					startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (playerService != null) {
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist it moves the track; otherwise only the
				// local selection moves and the list is redrawn.
				if (isPlayingPlaylist()) {
					startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// cycle through off, one track and all tracks
				switch (getRepeatMode()) {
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

	// handle a selection from the context menu of a list item
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// the item id holds the list position
		int position = item.getItemId();
		// The item id is the list position given to menu.add(); -1 means no position and falls
		// through to the superclass.
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// track info
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							boolean hasResources = audioItem.type.isLive();
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				// set as ringtone
				case 1: {
					// When system settings cannot be written yet, that permission is asked for
					// first; the storage permission step follows from onActivityResult().
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				}
				// set as notification sound
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				}
				// set as alarm sound
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				}
				// share
				case 4: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String data = describeItem(audioItem);
								if (data.length() == 0) {
									data = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, data);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				// download and play
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
							// With the cache service bound the download is requested directly,
							// otherwise the service is started with the same request and AUTOPLAY
							// set.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
								startService(intent);
							}
							String eventName = analyticsEventName();
							String label = getActivityTitleForAnalytics();
						}
					}
					break;
				}
				// download only
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				// cancel a download
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				// play
				case 14:
				case 15: {
					playTrack(position);
					String eventName = analyticsEventName();
					String label = getActivityTitleForAnalytics();
					break;
				}
				// pause the selected track if it is the one playing
				case 16: {
					// Pause and stop act only when the selected row is the service's current track
					// of this playlist; auto-resume is switched off first.
					if (playerService != null && playlist != null
							&& playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						playerService.startIndex = 0;
						playerService.setAutoPlay(false);
						Intent intent = new Intent(playerService.getPauseAction(), null
								, this, playerService.getClass());
						startService(intent);
					}
					break;
				}
				// stop the selected track if it is the one playing
				case 17: {
					if (playerService != null && playlist != null
							&& playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						playerService.startIndex = 0;
						playerService.setAutoPlay(false);
						Intent intent = new Intent(playerService.getStopAction(), null
								, this, playerService.getClass());
						startService(intent);
					}
					break;
				}
				// rewind the selected track and reset its cached version
				case 18: {
					if (playerService != null && playlist != null) {
						boolean itemChanged = false;
						// The current track of the playing list is rewound to 0; in both branches
						// the cached item's version is reset to 0 when the cache service is bound.
						if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							playerService.startIndex = 0;
							playerService.setAutoPlay(false);
							playerService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemVersion(playlist.getUri(position), 0);
							}
							itemChanged = true;
						} else if (cacheService != null) {
							cacheService.setItemVersion(playlist.getUri(position), 0);
							itemChanged = true;
						}
						if (itemChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
							  adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// delete the downloaded file
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
					// Unknown group ids go to the superclass; every handled group returns true
					// below, even when nothing was done.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	// response to the user's answer to a permission request
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 are the context menu group ids and map to the ringtone,
		// notification and alarm types; pendingRingtoneType holds the list position.
		switch (requestCode) {
			case 1: {
				// An interrupted request delivers empty arrays, which counts as a denial here.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared after every result, granted or not, and for codes handled by the superclass too.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// update playlist content if needed
		if (playlistExpandable) {
			// Re-expands a list left expanded, or reloads a saved list no more than one day
			// (86400000 ms) old.
			AdManager.refresh();
			// check current playlist status and take appropriate action
			PlaylistStatus status = Audio230328_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Marks that the activity is being recreated; onPause() clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// save activity state for subsequent recreation
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saving the pending item lets onPrepareDialog() start the fetch again when the progress
		// dialog is restored after recreation; onCreate() also reads it to detect a fetch in
		// progress.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// These keys must match the ones read in onCreate() exactly, including the spelling of
		// "LastBad7Html".
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll offset is captured only while the info dialog is shown; otherwise the
				// last value of trackInfoScrollY is kept but not written.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",trackInfoScrollY);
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
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	// bind to the Audio Service and register the broadcast receivers
	@Override
	protected void onStart() {
		super.onStart();

		// read the preferred player type
		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			// establish connection with the service, updating UI as needed
			serviceBinding = true;
			final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// prepare to receive broadcasts from the audio service
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter(
					"com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
			audioFilter
					.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter
					.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
			audioFilter
					.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
			audioFilter
					.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
			audioFilter
					.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioFilter);
			}
		}

		// prepare to receive broadcasts from the service that sets ringtones and notification sounds
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter
					.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
			ringtoneFilter
					.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// prepare to receive broadcasts from the playlist manager
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// The service may not be bound yet, in which case the seek bar is disabled until
		// onServiceConnected() updates the controls again.
		updatePlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// save the playlist unless the playlist manager is already saving or expanding it
		if (playlistExpandable && !Audio230328_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// stop any existing cache update task
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// disconnect from streaming service and reset flags
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// stop receiving events from the audio service
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// stop receiving events from ringtone setter
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// stop receiving events from the playlist manager
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// drop references to views that are looked up again later
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	// blinks the current time display while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;}}});

	@Override
	protected void onToolbarSwatchReady(int background, int foreground) {
		// -1 means no background color; a foreground of -1 makes applyToolbarColors() take the
		// color from the toolbar theme.
		if (background != -1) {
			toolbarColor = background;
			// apply color to the music controls
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foreground);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// ignore events unless the service is playing this playlist
			if (!isPlayingPlaylist()) {
				return;
			}
			// check for a change in player state and adjust buttons if needed
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
				int playerType = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);

				// valueOf() throws on a null or unknown name, so the STATE extra must always hold
				// the name of a PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped: {
						// reset the seek bar to the beginning of the audio item
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						// update the Play/Pause button to show Play because no item is active
						updatePlayPauseButtons(false);
						// reset the blinker
						if (blinkTimer != null && currentTimeView != null) {
							// Stopping the blinker can leave the time hidden mid-blink, so it is
							// made visible again explicitly.
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared unless it already shows the "no track" text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Preparing: {
						if (playerService != null) {
							setTrackTitle(playerService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						// reset the blinker
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// reset the seek bar to the beginning of the audio item
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						// update the time view to match
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						updatePlayerUi();
						updatePlayPauseButtons(true);
						// reset the blinker
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						// start blinking the time display
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}
					default: {
						break;
					}
				}
				// refresh the current list display with new info
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
					// set the progress indicator on the seek bar and format the text reporting the time since the start of the track
					seekBar.setProgress(seekPosition);
					// The seek position is in the same unit as the duration used for the seek
					// bar's maximum.
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				return;
			}
			// check for a change in the display text and show the current item's new name
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String displayText = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
				// without any text, show the "No track" string
				if (displayText == null || displayText.length() == 0) {
					displayText = getString(R.string.no_track);
				}
				// when stopped, clear the title unless it already shows "No track"
				else if (playerService != null && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					displayText = "";
				}
				setTrackTitle(displayText);
				return;
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)) {
			}
			// check for an error and respond
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
				// show the error message in place of the track title
				String message = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
				return;
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// the service is handed the new playlist only if it is not playing another one
				boolean needRecoupling = true;
				if (playerService == null || playerService.getPlaylist() != null && !playerService.getPlaylist().matches(playlist)) {
					needRecoupling = false;
				}

				// Read before the list is replaced, so the new list takes the modes in use now
				// rather than the ones it was saved with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio230328_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// retain current RepeatMode
					playlist.repeatMode = repeatMode;
					// retain current ShuffleMode
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is written back so the saved copy carries the current modes.
					savePlaylist();

					if (needRecoupling) {
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
					updatePlayerUi();
					// if the track is paused, start blinking the time display
					if (playerService != null && isPlayingPlaylist()
							&& playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null){
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// the service is handed the new playlist only if it is not playing another one
				boolean needRecoupling = true;
				if (playerService == null || playerService.getPlaylist() != null && !playerService.getPlaylist().matches(playlist)) {
					needRecoupling = false;
				}

				// replace the existing list, keeping the current repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio230328_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (needRecoupling) {
						playerService.setPlaylist(playlist);
						playerService.startIndex = 0;
					}
				}
				// Ends the busy state even when the manager had no playlist to hand over.
				stopRefreshAnimation();
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.broadcast.ERROR".equals(action)) {
				// retrieve a status as a string
				String status = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Same rule as for the player state: the STATUS extra must be the name of a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING: {
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							// Only a failed expansion ends the busy state; the refresh action is
							// only shown busy while expanding.
							stopRefreshAnimation();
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

	// checks the cache state of every playlist item against the player and the stored files
	final class CacheStatusTask extends AsyncTask {
		Audio230328 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean storageAvailable = CachePreferences.isCacheEnabled();
				boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
				if (activity.playerService != null) {
					boolean playingThisList = activity.playlist.matches(activity.playerService.getPlaylist());
					// When another playlist is playing, empty() stands in so that no item of this
					// list counts as current.
					AudioItem currentItem = playingThisList ? activity.playerService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.matches(currentItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// a downloaded file that can no longer be found is marked as not downloaded
								if (cacheItem.flagged && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
									activity.cacheService.setFlag(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when downloading is allowed,
								// and never for live streams or items that are not downloadable.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLive()) {
										activity.cacheService.download(audioItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisList || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThisList && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.playerService.isPlaying()) {
									if (activity.playerService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current item that is neither playing nor paused keeps
									// whatever state it has.
									if (!activity.playerService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).flagged
									&& !(storageAvailable && activity.isCachedFileAvailable(uri))) {
								activity.cacheService.setFlag(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only for a result that changed something and a task that was not
			// cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private int lastRotation = -1;
	int trackInfoScrollY;

	/**
	 * The adapter is created once and afterwards only given the new playlist.
	 */
	protected void refreshList() {
		// without a list view there is nothing to refresh
		if (recyclerView == null) {
			return;
		}

		// populate results
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this
					, this, playlist, R.layout.audio_list_row_audio230328);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// restore the last saved list position
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null){
			int progress = preferences.getInt("listIndex",0);
			if (layoutManager != null){
				layoutManager.scrollToPosition(progress);
			}
		}

		// start the first track on a fresh start if the service is idle
		if (needsInitialLoad && playlist != null && playerService != null) {
			boolean serviceNeedsRefresh = playlist.matches(playerService.getPlaylist());
			// Track 0 starts when the service is stopped, or paused on another playlist; a service
			// paused on this same playlist is left paused.
			if (playerService.isStopped() || (playerService.isPaused() && !serviceNeedsRefresh)) {
				playTrack(0);
			}
			needsInitialLoad = false;
		}
	}

	// bring the service's playlist in line with a newly loaded one, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (playerService != null && newPlaylist != null) {
			Playlist currentPlaylist = playerService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				if (!currentPlaylist.isEqualTo(playlist)) {
					// A service playing a different playlist keeps its own; it gets neither the
					// new list nor a copied playback state.
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}
					// find the service's current item in the new list
					int idx = currentPlaylist.getCurrentIndex();
					if (idx == -1 || !AudioItem.areSame(currentPlaylist.getItem(idx), playerService.getCurrentItem())) {
						AudioItem item = playerService.getCurrentItem();
						if (item != null) {
							idx = newPlaylist.indexOf(item);
							if (idx == -1) {
								idx = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							idx = -1;
						}
					}
					// When the item cannot be found, the new list keeps whatever current index it
					// already had.
					if (newPlaylist.isValidIndex(idx)) {
						newPlaylist.setCurrentIndex(idx);
					}
				}
				// The new list takes over the service's playback state so the UI does not read a
				// stale state from the loaded copy.
				newPlaylist.playbackState = playerService.getPlaybackState();
			}
			playerService.setPlaylist(newPlaylist);
			playerService.startIndex = 0;
		}
	}

	// report whether the cached file of the given item exists
	private boolean isCachedFileAvailable(String uri) {
		// A null or empty uri, or an unbound cache service, gives false without touching the file
		// system.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE under a fixed name, so every instance of the activity
	 * shares them.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences( "com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity",
				MODE_PRIVATE);
	}

	// access the RepeatMode currently stored in preferences or playlist
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			// A stored name that is not a RepeatMode constant makes valueOf() throw; a missing key
			// yields OFF.
			String savedValue = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(savedValue);
		}
		// without preferences, use the playlist's or the service's mode, or the default
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (playerService != null) {
				result = playerService.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	// access the ShuffleMode currently stored in preferences or playlist
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			// A missing key yields SEQUENTIAL; an unknown stored name makes valueOf() throw.
			String savedValue = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(savedValue);
		}
		// without preferences, use the playlist's or the service's mode, or the default
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (playerService != null) {
				result = playerService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	// save the list position and playback status
	protected void savePlaybackState(){
		if (layoutManager != null){
			// The first fully visible row; -1 when none is fully visible, stored as 0.
			int progress = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (progress == -1){
				progress = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null){
				SharedPreferences.Editor editor =preferences.edit();
				if ( editor != null ) {
					editor.putInt("listIndex",progress);
					if (playlist != null){
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// return whether the service is playing this activity's playlist
	private boolean isPlayingPlaylist() {
		return (playerService != null && playlist != null && playlist.matches(playerService.getPlaylist()));
	}

	// report whether the app may write system settings (always true before API 23)
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	// report whether device supports Telephony
	private boolean hasTelephony() {
		TelephonyManager telephony  = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// without a TelephonyManager the device is assumed to have a phone
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// ask the playlist manager to expand the playlist from its sources
	private void expandPlaylist() {
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio230328_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Must stay equal to the path set in onCreate(), and the file name below must match
		// loadPlaylist() and savePlaylist(), or the manager works on a different playlist.
		expander.id = "Audio230328/playlist_712534_617121_230328";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass() .getName();
		// hand the new playlist to the playlist manager
		Audio230328_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230328_track_files);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230328_track_titles);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230328_track_descriptions);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230328_track_types);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230328_playlist.json");
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenu();
	}

	void showTrackInfo(final AudioItem item,
							   final TrackInfo2 trackInfo) {
		// clear the loading task and pending item, then replace the progress
		// dialog with the info dialog on the UI thread
		currentLoadTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String title = "";
					String description = "";

					// for stream info, add the stream title and list the stream status as description
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {

						String line = System.getProperty("line.separator");
						// Example: item title "A" and stream title "B" give "A", a blank line,
						// then "B".
						title = trackInfo.getSongTitle().length() > 0 ? item.title + line + line + trackInfo.getSongTitle() : item.title;
						// A non-zero status counts as online.
						description = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						description += line+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
						description += line+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						description += line+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						description += line+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						title = item.title;
					}
					trackInfoTitle = title;
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// return true if the given stream is not the one that last gave no info
	private boolean isNewBadHtml(String encodedItem) {
		// A null uri is never treated as new, so such an item is never queried.
		return encodedItem != null && !encodedItem.equals(lastBadHtml);
	}

	// change the ShuffleMode and reflect it in the display
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// if there is a playlist, set its mode and shuffle
		if (playlist != null) {
			// Switching to shuffle reorders the local list at once.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// set the shuffle mode on the service playlist if necessary
		Playlist playlist2 = null;
		if (playerService != null) {
		  playlist2 = playerService.getPlaylist();
		}
		if(playlist2!=null){
			playlist2.shuffleMode =shuffleMode;
			// The service's list is shuffled separately only when isSameList() does not report it
			// as the local list, which was just shuffled above.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !playlist2.hasSameOrder(playlist))) {
				playlist2.shuffle();
			}
		}

		// reflect the new shuffle mode in the display
		updateShuffleIcon(shuffleMode);

		// note preference for subsequent instances of the activity
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// indicate how the mode changed
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	// change the active RepeatMode and reflect it in the display
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// change the repeat mode on the service if necessary
		if (playerService != null) {
			playerService.setRepeatMode(repeatMode);
		}

		// change the local repeat mode
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// reflect the new repeat mode in the display
		updateRepeatIcon(repeatMode);

		// note preference for subsequent instances of the activity
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// indicate how the mode changed
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	// update the shuffle icon in the Music Controls based on the ShuffleMode
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton buttonImage = (ImageButton)  findViewById(R.id.indicator_shuffle);
		if (buttonImage != null) {
			int tintColor;
			// The active mode is tinted with primaryColor and the inactive one with accentColor.
			switch (shuffleMode) {
				case SEQUENTIAL: {
					buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = accentColor;
					break;
				}
				case SHUFFLE: {
					tintColor = primaryColor;
					break;
				}
				default: {
					buttonImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			buttonImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// update the repeat icon in the Music Controls based on the RepeatMode
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView)  findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			int tintColor;
			switch (repeatMode) {
				case OFF: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tintColor = accentColor;
					break;
				}
				case ONE_TRACK: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = primaryColor;
					break;
				}
				case ALL_TRACKS: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tintColor = primaryColor;
					break;
				}
				default: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Show a permission dialog based on an incoming message and listeners.
	private void showPermissionDialog(String main, DialogInterface.OnClickListener listener
			, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(main)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// update the state of the Play and Pause buttons according to the passed boolean flag
	private void updatePlayPauseButtons(boolean playing) {
		// Even while playing, Pause is shown only when the service plays this playlist; exactly
		// one of the two buttons is visible.
		boolean showPause = false;	// defaults to Play
		if (playing) {
			showPause = isPlayingPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int position) {
		// save the request information to restart the process later
		pendingRequestCode = requestCode;
		// Together these let onActivityResult() resume the request after the user returns from the
		// system screen; -1 in either means nothing is pending.
		pendingRingtoneType = position;
		// ask the user to allow changing system settings; any answer other
		// than yes clears the pending request
		showPermissionDialog(getString(R.string.write_settings_permission_request)
				, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE: {
						// open the system screen for this app's settings permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
						// Code 50 is the one onActivityResult() checks.
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			}
		}
				, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// returning from the system screen for the settings permission
			case 50: {
				if (canWriteSettings()) {
					// continue the pending request
					if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
						requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// make sure external storage may be written, then set the sound
	private void requestRingtonePermission(int requestCode, int ringtoneType) {
		// save the request information to restart the process later
		pendingRequestCode = requestCode;
		// Callers pass the list position as the second argument; it is stored in
		// pendingRingtoneType and later handed to setAsSound() as the index.
		pendingRingtoneType = ringtoneType;
		// check for permission to write external storage
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// explain the request first if the user denied it before
			if (ActivityCompat.shouldShowRequestPermissionRationale
					(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message
						, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The pending request code doubles as the permission request code,
								// so onRequestPermissionsResult() maps it back to the sound type.
								ActivityCompat.requestPermissions(Audio230328.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				}
						, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// permission has already been granted
			switch (requestCode) {
				case 1: {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	// display a specific message settable by other methods
	private void showToast(String toastText) {
		// toast the current text if the parameter isn't blank
		if (toastText != null && toastText.length() > 0) {
			// One Toast is reused, so quick mode changes replace the text instead of queueing
			// messages.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	// color the music controls; -1 takes the color from the toolbar theme
	private void applyToolbarColors(int color) {
		// -1 takes the primary text color of the toolbar theme; without that theme attribute
		// primaryColor keeps its value.
		if (color == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,theme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		// The accent defaults to the primary color and is derived from the toolbar theme when one
		// is set.
		accentColor = primaryColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this,theme), primaryColor);
		}
		ImageView imgView = (ImageView) findViewById(R.id.play);
		if (imgView != null) {
			imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.pause);
		if (imgView != null) {
			imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = ((TextView) findViewById(R.id.track_title));
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}
		trackTitleView = ((TextView) findViewById(R.id.time_current));
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}
		imgView = (ImageView) findViewById(R.id.prev);
		if (imgView != null) {
			imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.next);
		if (imgView != null) {
			imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imgView != null) {
			imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imgView != null) {
			imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		trackTitleView = ((TextView) findViewById(R.id.time_total));
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}
	}

	// set the item at the given position as ringtone, notification or alarm sound
	private void setAsSound(int index, int ringtoneType) {
		// the sound file is saved to external storage, so it has to be mounted
		String sdState = Environment.getExternalStorageState();
		// The order of checks is storage, playlist, valid index, not a live stream, then a phone
		// for ringtones.
		if(Environment.MEDIA_MOUNTED.equals(sdState)) {
			if (playlist != null) {
				AudioItem item =
						playlist.isValidIndex(index)
								? (AudioItem) playlist.getItem(index) : null;
				if (item != null) {
					// live streams cannot be used as sounds
					if (item.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() &&
							ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// let the service save the item and set it as the requested sound
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	// show the total time of the track
	private void setTotalTime(String total) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(total);
		}
	}

	// hand the playlist to the service and start playing the track at the given position
	private void playTrack(int idx) {
		// update the local playlist and retrieve the new item
		if (playlist != null) {
			// The local index is set before the item is read from the adapter; without a bound
			// service only the selection changes.
			playlist.setCurrentIndex(idx);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null
				? (AudioItem) adapter.getItem(idx) : null;
		if (item != null) {
			if (playerService != null) {

				// Sync the playlists from the activity to the service.
				playerService.setPlaylist(playlist);
				playerService.startIndex = 0;

				playerService.setAutoPlay(false);

				// issue intent to the service to play
				final Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
				intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", idx);

				// start the Service
				startService(intent);
				// look up the title view again so it shows the new track
				titleView = null;
				// When not bound yet, the play intent is also used to bind, and the UI is updated
				// once the connection arrives.
				if (!serviceBound) {
					serviceBinding = true;
					// establish connection with service, updating UI as needed
					bindService(intent, playerConnection,	Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlayerUi();
				}
			}
		}
	}

	// show the current playback time
	private void setCurrentTime(String current) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(current);
		}
	}

	// create an event name for use in analytics
	private static String analyticsEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// return the display name of a ringtone type
	private String ringtoneTypeName(int ringtoneType) {
		String result;
		int res;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				res = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				res = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				res = R.string.alarm_sound;
				break;
			}
			default: {
				// Only the ringtone, notification and alarm types are valid; callers pass only
				// these.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		result = getString(res);
		return result;
	}

	// show the text in the track title view and remember it
	private void setTrackTitle(String toTitle) {
		// The text is kept in statusText so it is restored after recreation, even when the view is
		// not found.
		statusText = toTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(toTitle);
		}
	}

	// ask the playlist manager to load the saved playlist if it is not older than the given age
	private void loadPlaylist(long age) {
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.action.LOAD",	null,
				this, Audio230328_PlaylistManager.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230328_playlist.json");
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(intent);
	}

	// ask the playlist manager to save the current playlist
	private void savePlaylist() {
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.action.SAVE", null,
				this, Audio230328_PlaylistManager.class);
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230328_playlist.json");
		// hand the playlist over to the playlist manager
		Audio230328_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// connection to the player service
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			if (playerService.getPlaybackState()== AudioService.PlaybackState.Paused) {
				// Set the blinker to blink.
				if (blinkTimer != null){
					blinkTimer.start();
				}
			}
			// synchronize playlist and player service
			if (playlist != null && playerService != null) {
				Playlist serviceList = playerService.getPlaylist();
				if (serviceList != null&&serviceList .size() !=0) {
					if (playlist.matches(serviceList)) {
						// When the lists match, the activity adopts the service's instance so both
						// work on one object and the adapter shows the service's current track.
						playlist = serviceList;
						playerService.startIndex = 0;
						playerService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
						  adapter.setPlaylist(serviceList);
						}
					}
				}
				else {
					// A service with no list or an empty list gets this activity's list.
					playerService.setPlaylist(playlist);
					playerService.startIndex = 0;
					playerService.setAutoPlay(false);
				}
				// start the first track on a fresh start if the service is stopped, or paused on
				// another playlist
				if (needsInitialLoad) {
					boolean serviceNeedsRefresh = playlist.matches(playerService.getPlaylist());
					if (playerService.isStopped() || (playerService.isPaused() && !serviceNeedsRefresh)) {
						playTrack(0);
					}
					needsInitialLoad = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; playerService keeps its last reference until onDestroy().
			serviceBound = false;
		}
	};

	// connection to the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			cacheService.requestSave("Audio230328_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			adLoadTask = null;
		}
	};

	// show the refresh action as busy, or remember to do so once the menu exists
	private void updateRefreshMenu() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			// With the item present the pending flag is cleared; otherwise onCreateOptionsMenu()
			// starts the busy state once the menu exists.
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	// end the busy state of the refresh action
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// update the seek bar, times, title and buttons from the player service
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// the seek bar is only enabled while the service plays this playlist
			if (playerService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);

				if (playerService.isPrepared()) {
					// The bar's maximum is the track duration, so positions from the service and
					// from POSITION_CHANGED map straight to progress values.
					seekBar.setMax(playerService.getDuration());
					// The title is rewritten only after titleView was dropped, as onStop() and
					// playTrack() do.
					if (titleView == null) {
						setTrackTitle(playerService.getNowPlayingText());
					}
					String track = "";
					String trackTime = "";
					int position = playerService.getPosition(); // -1 if no position is known
					if(position != -1){
						seekBar.setProgress(position);
						trackTime = TimeFormatter.format(position);
					}else{
						seekBar.setProgress(0);
						trackTime = "0:00";
					}
					setCurrentTime(trackTime);

					int duration = playerService.getDuration();
					if (duration != -1) {
						track = TimeFormatter.format(duration);
					} else {
						track = "0:00";
					}
					setTotalTime(track);

					// keep the seek bar updated while playing
					if (playerService.isPlaying()) {
						// Schedules seekUpdater 1000 ms ahead; it keeps rescheduling itself while
						// the service reports playing.
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// Only drags by the user seek; progress set from code is ignored, and a
						// seek is sent only while the service plays this playlist.
						if (fromUser) {
							if (playerService != null) {
								if (isPlayingPlaylist()) {
									playerService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(playerService.isPlaying());
			}
		}
	}

	// update the seek bar and current time once a second while playing
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (playerService != null) {
				if (seekBar != null) {
					String trackTime = "";
					int position = playerService.getPosition(); // -1 if no position is known
					if(position != -1){
						seekBar.setProgress(position);
						trackTime = TimeFormatter.format(position);
					}else{
						seekBar.setProgress(position);
						trackTime = "0:00";
					}
					setCurrentTime(trackTime);
					if(playerService.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};
}
