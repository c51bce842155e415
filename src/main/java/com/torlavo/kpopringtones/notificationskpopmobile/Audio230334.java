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
import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.RepeatMode;
import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the adapter's click and context-menu listener: updateList creates the PlaylistAdapter
 * with this activity passed in all three listener slots, so row taps reach onItemClick and long
 * presses reach onCreateContextMenu with the row position.
 */
public class Audio230334 extends AndromoActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * whether a parent activity can be reached for the "material" style.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet chosen; onCreate replaces it with AppColors.getDefaultColor, and the share
     * paths pass it to AppColors.getLabel when no track text is available.
     */
    int themeColor = -1;
    /**
     * Assigned in onCreate and used without a null check by playTrack, onClick, the context menu
     * and the receivers, so all of those depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist comes from Audio230334_PlaylistManager rather than being built in
     * place; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it, and it is kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch (no saved state); whichever of updateList or onServiceConnected
     * first sees both a playlist and a service decides whether to start track 0, then clears it so
     * the check runs once.
     */
    private boolean needsRefresh;
    /**
     * Set in onServiceConnected and cleared in onStop or on disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so that a second onStart while a connection is still pending does not
     * bind again; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;	
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * The last text passed to setTrackTitle; it is saved and restored so the title line survives
	 * recreation, and the receivers compare it with the no_track string to decide whether to blank
	 * the title.
	 */
	private String statusText;
	private SeekBar seekBar;
	/**
	 * These three flags decide which set-as items onCreateContextMenu adds and whether
	 * onContextItemSelected acts on them; the ringtone item also needs telephony.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	/**
	 * Starts false, so the share entry is not added to the row context menu unless this is
	 * changed.
	 */
	private boolean shareEnabled = false;
	/**
	 * Read in onCreateOptionsMenu: true pins the share action to the toolbar with its icon, false
	 * removes it from the menu.
	 */
	private boolean shareInActionBar = false;
	/**
	 * -1 means no action is waiting. While the write-settings screen or a permission dialog is up,
	 * these hold the chosen action (1 ringtone, 2 notification, 3 alarm) and the track position so
	 * the action can resume when the result comes back.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * The activity's own playlist; it is replaced by the manager's playlist on load or expand, and
	 * by the service's copy when onServiceConnected finds that copy matches.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private LoadTask loadTask;
	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Initial values for the control tint; applyThemeColors replaces them from the toolbar theme
	 * or from a swatch text color, and they stay at this value only when neither is available.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Toolbar background color taken from the swatch; the music controls bar is painted with it.
	 */
	private int toolbarColor;
	/**
	 * Screen rotation read in onCreate; stays -1 when no default display is available.
	 */
	private int displayRotation = -1;
	
	/**
	 * True while the track info dialog is meant to be open; the dialog's OK and cancel handlers
	 * clear it, and it is saved so the dialog content can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the dialog's scroll view; onSaveInstanceState reads it from the live
	 * view, onPrepareDialog scrolls back to it, and new track info resets it to 0.
	 */
	int trackInfoScrollY;
    /**
     * The strings from here down to trackInfoDescription are what onPrepareDialog shows in the
     * info dialog; a null or empty value hides that section with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up while the progress dialog is showing; it is saved as
     * a parcelable so onCreate can restore it and onPrepareDialog can restart the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml treats a uri equal to this value as not new, and live-stream lookups run only
     * for new ones; it is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    
    /**
     * True when the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner then, and it is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item, or null before the menu is created or when the item was removed;
     * startRefreshWhenReady and stopRefresh expand and collapse its action view.
     */
    private MenuItem refreshItem;
	
    /**
     * Dialog ids for the managed showDialog/removeDialog calls, handled in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
    /**
     * The receiver fields are non-null exactly while registered: onStart creates and registers
     * them only when null, and onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set in onServiceConnected and nulled only in onDestroy, so after onStop it still refers to
     * the last bound service until a new connection replaces it.
     */
    private AudioService audioService;
    private boolean cacheBound;
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * One toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * Flips on each BlinkTimer tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio230334_activity_title);
	}

	/**
	 * A background color of -1 means no swatch color, so the controls keep their background; the
	 * text color is still applied, and -1 there makes applyThemeColors resolve it from the toolbar
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int bgColor, final int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}
	
	/**
	 * Builds the share text for one item: the title with artist, album and year in parentheses,
	 * then the uri when the item has one; with no title it falls back to the uri alone. The result
	 * is always wrapped in the listening_to string, so a null item gives that string around an
	 * empty text.
	 */
	private String buildListeningText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Only the parts present are joined with ", ". For example title "Song", artist
                // "A", no album and year "2010" gives "Song (A, 2010)"; with only a year it gives
                // "Song (2010)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The uri goes after a single space, so "Song (A, 2010)" with a url becomes "Song
                // (A, 2010) " followed by the uri.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
            else {
                // No title: the uri is used on its own, and a null or empty uri leaves the text
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            } 
        }
        return getString(R.string.listening_to, text);
    }

	/**
	 * Created with the activity on the main thread; lookup callbacks post dialog work through it
	 * so views are touched only on that thread.
	 */
	private final Handler handler = new Handler();
	
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities that may act as this one's parent, read from a resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" style name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lowercases the type name, giving "audio_event"; the callers here discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Context context = this;
        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(context);
                // Kept in a field so onPrepareDialog can fill its text views and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);            
                final AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(context);
                trackInfoDialogBuilder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                        // Clearing the flag stops onSaveInstanceState from saving
                                        // the dialog's scroll state after the user has closed it.
                                        showingTrackInfo = false;
                                }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(final DialogInterface dialog) {
                                        showingTrackInfo = false;
                                }
                        });
                final Dialog dialog = trackInfoDialogBuilder.create();
                return dialog;
                
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress shown while trackInfoTask runs; the lookup itself starts
                // in onPrepareDialog, not here.
                final ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            // Cancelling stops the background lookup and forgets the pending item,
                            // so no result dialog appears afterwards.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                // Removing rather than dismissing the dialog makes the next
                                // showDialog build a fresh one and run onPrepareDialog again.
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }                       
                        }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
	public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio230334_activity_title);
        // The controls layout is inflated into the stub; if inflation returns nothing the stub is
        // hidden so it takes no space.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep the id declared in its own root instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields so updateControls can swap play and pause visibility
        // without looking them up again.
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes don't alter the list's size, so RecyclerView can skip a layout pass when the
        // adapter is notified.
        recyclerView.setHasFixedSize(true);
        
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
                
        // Only an unset theme color (-1) is replaced with the app default.
        if (themeColor == -1) {
            themeColor = AppColors.getDefaultColor(this);
        }
        
        // Becomes true when the track info dialog was open or a lookup was pending before
        // recreation; in both cases the playlist is loaded with a maximum age of 0.
        boolean trackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a lookup was in progress; the restored progress dialog's
            // onPrepareDialog starts it again with this item.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is written straight back to the title view so it shows before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh launch allows the one-time automatic start of track 0.
        needsRefresh = savedInstanceState == null;
        
        // When the manager is idle the playlist type decides the path; while it is still loading
        // or expanding from an earlier instance, its broadcast will deliver the playlist instead.
        if (!Audio230334_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio230334_track_types, R.array.Audio230334_track_files);
            if (playlistExpandable) {
                // 86400000 ms is one day, the maximum age of the saved playlist file on a normal
                // start.
                needRefreshAction = true;
                
                // Let the PlaylistManager load the playlist; a maximum age of 0
                // is used when track info is being restored.
                loadPlaylist((!showingTrackInfo && !trackInfo) ? 86400000L : 0L);
            }
            else {
                // A playlist that can't be expanded is built directly.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is used in expandPlaylist, so a directly built playlist and
                // an expanded one carry the same id.
                expander.id = "Audio230334/playlist_712534_617121_230334";
                // Builds the items from the four parallel resource arrays of files, titles,
                // descriptions and types.
                final Playlist.PlaylistExpander tracks = expander.fromResources(
                        this,
                        R.array.Audio230334_track_files,
                        R.array.Audio230334_track_titles,
                        R.array.Audio230334_track_descriptions,
                        R.array.Audio230334_track_types      
                );
                // Modes come from the stored preferences, so the direct playlist starts with the
                // last chosen shuffle and repeat settings.
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                // Creates or refreshes the adapter with the new playlist and scrolls to the saved
                // position.
                updateList();
            }
        }
        else {
            // After recreation the saved state already restored these flags, so they are
            // recomputed only on a fresh launch.
            if (savedInstanceState == null) {
                final boolean playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio230334_track_types,
                            R.array.Audio230334_track_files);
                this.needRefreshAction = playlistExpandable;
                this.playlistExpandable = playlistExpandable;
            }
            // An expansion still running from before shows the refresh spinner now, or as soon as
            // the menu exists.
            if (Audio230334_PlaylistManager.isExpanding(this)) {
                startRefreshWhenReady();
            }
        }
        
        // Volume keys adjust the music stream while this activity is in front.
        super.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Ad
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // The current rotation is recorded for later comparison; a missing display leaves it at
        // -1.
        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 makes applyThemeColors take the text color from the toolbar theme.
        applyThemeColors(-1);
	}
    
    /**
     * A textColor of -1 resolves the active color from the toolbar theme, otherwise the given
     * color is used; the inactive color is then derived from the active one through
     * ThemeUtils.getInactiveColor. Playback buttons, title and times get the active color, while
     * shuffle and repeat start with the inactive one until their update methods tint them for the
     * current mode.
     */
    private void applyThemeColors(final int textColor) {
    	int color;
    	if (textColor == -1) {
	        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	        if (toolbarTheme != 0) {
	            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
	            activeColor = color;
	        }
    	}
    	else {
    		activeColor = textColor;
    	}
    	// Falls back to the active color when there is no toolbar theme to derive an inactive one
    	// from.
    	inactiveColor = activeColor;
	    final int toolbarTheme =
    		ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	    if (toolbarTheme != 0) {
        	inactiveColor = ThemeUtils.getInactiveColor(
        			ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
	    }

		final ImageView playIndicator = 
			(ImageView)findViewById(R.id.play);
		if (playIndicator != null) {
			playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseIndicator = 
			(ImageView)findViewById(R.id.pause);
		if (pauseIndicator != null) {
			pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		final TextView trackTitle = 
			(TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		
		final TextView timeCurrent = 
			(TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		
		final ImageView prevIndicator = 
			(ImageView)findViewById(R.id.prev);
		if (prevIndicator != null) {
			prevIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView nextIndicator = 
			(ImageView)findViewById(R.id.next);
		if (nextIndicator != null) {
			nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		final ImageView shuffleIndicator = 
			(ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatIndicator = 
			(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView timeTotal = 
			(TextView)findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}

    }

    @Override
	protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio230334.this);
        
        // The two flags together stop a second bind while a connection is pending or already held.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent serviceIntent = new Intent(
            		"com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START",
            		null, this, AudioService.class);
            // The bind intent carries the START action and player type 0, the same player type the
            // play button sends.
            serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound only when no cache connection is held; onStop clears
        // cacheBound after unbinding.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Status, now-playing text, position, track and error broadcasts from AudioService all
        // reach one receiver, which filters them by action.
        if (audioServiceReceiver == null) {
            final IntentFilter statusFilter =
                new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
            statusFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            statusFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            statusFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, statusFilter);
            }
        }
        // Receives results from SetRingtoneService after setTrackAs starts it.
        if (setRingtoneReceiver == null) {
        	final IntentFilter ringtoneFilter =
        			new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
        	ringtoneFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
        	ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	setRingtoneReceiver = new SetRingtoneReceiver();
        	if (setRingtoneReceiver != null) {
        		registerReceiver(setRingtoneReceiver, ringtoneFilter);
        	}
        }
        // Receives loaded, not-loaded, saved, expanded and error results from
        // Audio230334_PlaylistManager.
        if (playlistManagerReceiver == null) {
            final IntentFilter playlistMgrFilter =
                new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistMgrFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistMgrFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistMgrFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistMgrFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.broadcast.ERROR");
            playlistMgrFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistMgrFilter);
            }
        }
        
        // Runs after binding is requested; if audioService is still null the seek bar is disabled
        // until onServiceConnected calls this again.
        updateSeekBar();
    }
    
    /**
     * Enables the seek bar only when the service holds this activity's playlist, then fills its
     * range, position, time labels and title from the service and installs a listener that seeks
     * on user drags. For a prepared track with duration 185000 and position 61000 the bar gets max
     * 185000, progress 61000, and the labels show the formatted times; a position or duration of
     * -1 shows "0:00".
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
	        if (audioService != null && isPlayingCurrent()) {
	            seekBar.setEnabled(true);
	            final boolean hasTrack = audioService.isPrepared();
	            if (hasTrack) {
	                seekBar.setMax(audioService.getDuration());
	                // The title is read from the service only when titleView is null; onStop and
	                // playTrack clear it to force this refresh, and setTrackTitle sets it again,
	                // so later calls skip the read.
	                if (titleView == null) {
		                final String trackTitle = audioService.getNowPlayingText();
		                setTrackTitle(trackTitle);
	                }
	                String position;
	                final int currentPosition = audioService.getPosition();
	                if (currentPosition != -1) {
	                    seekBar.setProgress(currentPosition);
	                    position = TimeFormatter.format(currentPosition);
	                }
	                else {
	                    seekBar.setProgress(0);
	                    position = "0:00";
	                }
	                setCurrentTime(position);
	                String duration;
	                final int currentDuration = audioService.getDuration();
	                if (currentDuration != -1) {
	                    duration = TimeFormatter.format(currentDuration);
	                }
	                else {
	                    duration = "0:00";
	                }
	                setTotalTime(duration);
	                // While the track plays, progressUpdater runs after one second and keeps
	                // rescheduling itself.
	                if (audioService.isPlaying()) {
	                    seekBar.postDelayed(progressUpdater, 1000L);
	                }
	            }
	            else {
	                seekBar.setProgress(0);
	            }
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	                @Override
	                public void onStartTrackingTouch(final SeekBar seekBar) {}
	                
	                @Override
	                public void onStopTrackingTouch(final SeekBar seekBar) {}
	    
	                @Override
	                public void onProgressChanged(final SeekBar seekBar, final int progress,
	                        final boolean fromUser) {
	                    // Only user drags count; the time label follows the thumb even if the
	                    // service's playlist has changed meanwhile, but seeking happens only for
	                    // the matching playlist.
	                    if (fromUser && audioService != null) {
	                        final boolean isPlayingCurrent = isPlayingCurrent();
	                        if (isPlayingCurrent) {
	                            audioService.seekTo(progress);
	                        }
	                        final String positionString = TimeFormatter.format(progress);
	                        setCurrentTime(positionString);
	                    }
	                }
	            });
	            // The play and pause buttons are swapped to match the service's state.
	            updateControls(audioService.isPlaying());
	        }
	        else {
	            // No matching playlist in the service: the bar is disabled so drags can't seek
	            // another playlist.
	            seekBar.setEnabled(false);
	        }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
	protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving, so two saves of the same file
        // don't overlap.
        if (playlistExpandable) {
            if (!Audio230334_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Both binding flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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
        // Clearing these makes updateSeekBar look the views up again and re-read the now-playing
        // title after the activity returns.
        titleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkTimer.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }
        
    @Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
	public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollviewLayout = trackInfoView.findViewById(R.id.scrollview);
            if (scrollviewLayout != null) {
                trackInfoScrollY = scrollviewLayout.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Keep track of whether the refresh button should be spinning
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        // needRefreshAction and PlaylistIsExpandable keep the refresh menu item and the
        // save/reload behaviour consistent after recreation.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
 	public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = null;
                final ShuffleMode currentShuffleMode = getShuffleMode();
                if (currentShuffleMode == ShuffleMode.SEQUENTIAL) {
                    subItem = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    subItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final RepeatMode currentRepeatMode = getRepeatMode();
                // Repeat defaults to the off entry; only ONE_TRACK and ALL_TRACKS select another
                // one.
                int subItemId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                case ONE_TRACK:
                    subItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    subItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is set to always show twice, the second time together with its icon.
        if (shareInActionBar) {
        	final MenuItem shareItem = menu.findItem(R.id.share);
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
        // refreshItem stays null when the refresh action is removed, so startRefreshWhenReady then
        // only records a pending request.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshWhenReady();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and false to the base class's three-argument variant.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    boolean handled = true;
	    Intent controlService;
	    ShuffleMode shuffleMode;
	    RepeatMode repeatMode;
	    switch (item.getItemId()) {        
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            // The shuffle mode is applied and the item is still passed on to the base class.
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            // Repeat modes are changed only with a playlist loaded; otherwise the selection goes
            // to the base class.
            if (playlist != null) {
                repeatMode = RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                break;
            }
            handled = false;
            break;
        case R.id.share: {
	        String listeningText = "";
	        // A prepared service supplies the share text: its now-playing title unless it is empty
	        // or the no_track string, plus the current item's uri after a space.
	        if (audioService != null && audioService.isPrepared()) {
	            final String title = audioService.getNowPlayingText();
	            if (title != null && title.length() > 0 && 
	            		!title.equals(getString(R.string.no_track)) ) {
	                listeningText = getString(R.string.listening_to, title);
	            }
	            final AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.hasUrl()) {
				    if (listeningText.length() > 0) {
				        listeningText += " ";
                    }
                    listeningText += item2.uri;
                }
	        }
	        else if (playlist != null && playlist.getCurrentIndex() != -1) {
	            // Without a prepared service, the playlist's current item is used if one is
	            // selected.
	            listeningText = buildListeningText(playlist.getCurrentItem());
            }
            // Empty text falls back to listening_to formatted with the value of
            // AppColors.getLabel.
            if (listeningText.length() == 0) {
            	listeningText = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
            }
            // Sends the text to any app accepting plain-text shares.
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
            startActivity(sendIntent);
            break;
        }
        case R.id.refresh:
            // Expand the playlist
            savePosition();
            // The list position is saved first so updateList can scroll back to it when the
            // expanded playlist arrives; expandPlaylist also starts the spinner.
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.stop:
            if (audioService != null) {
            	// The stop request goes to the service through startService with the action name
            	// the service reports.
            	controlService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(controlService);
            }
            break;
        default:
            handled = false;
            break;
	    }
	    // Unhandled items return whatever the base class decides.
	    if (!handled) {
	        if (super.onOptionsItemSelected(item)) {
	            return true;
	        }
	        return false;
	    }
	    return true;
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    savePosition();
	    retainingInstance = false;
	}
	
	/**
	 * Stores the first fully visible row, falling back to 0 when none is fully visible, plus the
	 * playlist's playback state and current index, in this activity's private preferences. For
	 * example, with rows 4 to 9 fully visible listIndex becomes 4, and updateList later scrolls to
	 * row 4.
	 */
	private void savePosition() {
	    if (layoutManager != null) {
    	    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (listIndex == RecyclerView.NO_POSITION) {
    			listIndex = 0;
    		}
    		final SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
    		if (sharedPrefs != null) {
    		    final SharedPreferences.Editor editor = sharedPrefs.edit();
    		    if (editor != null) {
        			editor.putInt("listIndex", listIndex);
        			if (playlist != null) {
        			    editor.putString("playerState", playlist.playbackState.name());
        			    editor.putInt("currentTrack", playlist.getCurrentIndex());
        			}
    		        // commit writes synchronously, so the values are on disk before the activity
    		        // goes further into the background.
    		        editor.commit();
    		    }
    		}
	    }
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both values must be set; a pending action of -1 means the user started nothing
				// that needs resuming.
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
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * True whenever the bound service holds a playlist that matches this one, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isPlayingCurrent() {
	    return audioService != null && playlist != null 
                && playlist.matches(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
	    // Before Android M, writing system settings needs no runtime grant, so this returns true.
	    boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        	result = Settings.System.canWrite(this);
        }
        return result;
	}
	
	private boolean isNewBadHtml(final String htmlResponse) {
	    // A null uri never counts as new; a uri equal to lastBadHtml is not new either.
	    return htmlResponse != null && !htmlResponse.equals(lastBadHtml);
	}

	@Override
	public void onItemClick(int position) {
	    if (position < 0) {
	        return;
	    }
	    playTrack(position);
	    getEventName();
	    getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final int position) {
	    if (playlist != null && playlist.isValidIndex(position)) {
	        final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens the track info dialog; it is added only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry needs a phone; devices without telephony get only the
            // notification and alarm entries.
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
	public boolean onContextItemSelected(final MenuItem item) {
	    final int position = item.getItemId();
	    if (position != -1) {
	        Intent controlService;
    	    switch(item.getGroupId()) {
    	    // Groups 1 to 3 first make sure system settings can be written, then go to the storage
    	    // permission step with request codes 1, 2 and 3, which later become ringtone types 1,
    	    // 2 and 4.
    	    case 1:
    	        if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                	    requestStoragePermission(1, position);
					}
					else {
						requestWriteSettings(1, position);
					}
            		return true;
    	        }
    	        break;
    	    case 2:
    	        if (notificationEnabled) {
                    if (canWriteSettings()) {
                	    requestStoragePermission(2, position);
					}
					else {
						requestWriteSettings(2, position);
					}
            		return true;
    	        }
    	        break;
        	case 3:
    	        if (alarmEnabled) {
                    if (canWriteSettings()) {
                	    requestStoragePermission(3, position);
					}
					else {
						requestWriteSettings(3, position);
					}
            		return true;
    	        }
    	        break;
    	    // Sharing builds the same listening text as the options menu but for the chosen row,
    	    // with a toast when there is no playlist or the row has no item.
    	    case 4:
    	        if (shareEnabled) {
        	    	Intent shareIntent = null;
        	    	if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
				            String listeningText = buildListeningText(audioItem);
				            if (listeningText.length() == 0) {
				            	listeningText = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
				            }
		            		shareIntent = new Intent(Intent.ACTION_SEND);
		            		shareIntent.setType("text/plain");
		            		shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
						}
						else {
						    final int resId = R.string.error_could_not_get_selected_item;
		                    Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
		                    toast.show();
						}
					}
    	        	else {
    	        	    final int resId = R.string.error_no_playlist;
	                    Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
	                    toast.show();
    	        	}
    	        	if (shareIntent != null) {
    	        		startActivity(shareIntent);
    	        		return true;
    	        	}        	    
    	        }
    	        break;
			// The item is parked in pendingItem and the progress dialog is shown; its
			// onPrepareDialog starts the actual lookup.
			case 6:
				if (playlist != null) {
			    	final AudioItem infoItem = playlist.getItem(position);
				    if (infoItem != null) {
				    	infoItem.type.isLive();
				    	pendingItem = infoItem;
				    	showDialog(DIALOG_GETTING_TRACK_INFO);
				    }
				}
				break;
			// Groups 11 and 12 download a cacheable, non-live item, through the bound cache
			// service when it is connected, otherwise by sending the DOWNLOAD action to it; 11
			// asks for autoplay after download, 12 does not.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						if (audioCacheService != null) {
						 	audioCacheService.download(audioItem.uri, false, true);
						}
						else {
							Intent cacheIntent = new Intent(
									"com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
						if (audioCacheService != null) {
						 	audioCacheService.download(audioItem.uri, false, false);
						}
						else {
							Intent cacheIntent = new Intent(
									"com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both groups start the chosen track.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service holds this playlist and the chosen row is
			// playable.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    // Auto-play is turned off before each control request, as playTrack and
                    // onServiceConnected do.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    controlService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(controlService);
                }
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    controlService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(controlService);
                }
				break;
			// Rewinds the playing track to 0 when the service holds this playlist, and in either
			// case resets the cached item's version to 0 when the cache service is bound, then
			// redraws the list.
			case 18:
				if (audioService != null && playlist != null) {
                    boolean refreshItem = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
							audioCacheService.setItemVersion(playlist.getUri(position), 0);
                        }
                        refreshItem = true;
                    }
                    else if (audioCacheService != null) {
						// Without a matching playlist only the cache entry's version is reset.
						audioCacheService.setItemVersion(playlist.getUri(position), 0);
                        refreshItem = true;
                    }
                    if (refreshItem) {
	                	RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
	                	if (recyclerAdapter != null) {
	                		recyclerAdapter.notifyDataSetChanged();
	                	}
                    }
				}
				break;
			// Deletes the row's cached file directly when the cache service is bound, otherwise
			// through the DELETE action.
			case 19:
				if (playlist != null) {
					final AudioItem deleteItem = playlist.getItem(position);
					if (deleteItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(deleteItem.uri);
						}
						else {
							Intent deleteIntent = new Intent(
									"com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", 
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", deleteItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
    		// Any other group is left to the base class; the matched cases fall through to return
    		// true.
    		default:
    		    return super.onContextItemSelected(item);   		    
    	    }
    	    return true;
	    }
	    else {
	        return super.onContextItemSelected(item);
	    }
	}
	
	/**
	 * Applies the mode to the service and to the playlist, retints the indicator, stores the mode
	 * name under REPEAT_MODE and shows the message if one is given; options-menu calls pass null
	 * and so show no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null) {
        	playlist.repeatMode = repeatMode;
    	}
        updateRepeatIndicator(repeatMode);
        // Preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // getRepeatMode reads the stored name back, so the indicator, the menu check and
                // the next toggle all follow this value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
	
    /**
     * The shared toast is created once with empty text; later calls only replace its text and show
     * it again.
     */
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
     * Picks the icon and tint for the repeat indicator: off uses the plain icon in the inactive
     * color, one-track uses the repeat-one icon in the active color, and all-tracks uses the plain
     * icon in the active color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView ri = (ImageView)findViewById(R.id.indicator_repeat);
        if (ri != null) {
            int color = 0;
            switch (repeatMode) {
            case OFF:
                ri.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                ri.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                ri.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // This filter is set first; the SRC_IN filter applied after the switch then sets
                // the final tint with activeColor.
                int buttonColor = ThemeUtils.resolveColor(this, 
                		R.attr.colorPrimary);
                ri.setColorFilter(buttonColor);
                color = activeColor;
            	break;
            // Any other mode gets the plain icon and inactive tint and returns before the shared
            // filter call.
            default:
                ri.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                ri.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            ri.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A preferences file shared by name, separate from the activity preferences that hold
     * listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Reads the stored repeat mode, defaulting to OFF when none is stored; valueOf throws
     * IllegalArgumentException for a stored name that isn't a mode. The fallbacks to the playlist
     * or service apply only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            result = RepeatMode.valueOf(repeatModeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

	/**
	 * Same scheme as getRepeatMode, stored under PLAYLIST_MODE and defaulting to SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(shuffleModeName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
	    return result;
    }

	/**
	 * Sequential shows the shuffle icon in the inactive color; shuffle keeps the current drawable
	 * and takes the active color; anything else resets to the icon with the inactive tint.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton si = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (si != null) {
            int color = 0;
            switch (shuffleMode) {
            case SEQUENTIAL:
                si.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
            	color = activeColor;
            	break;
            default:
                si.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                si.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            si.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, reshuffling when
	 * shuffle is turned on, then updates the indicator, stores the mode under PLAYLIST_MODE and
	 * shows an optional message.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
            	playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
        	currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
        	currentPlaylist.shuffleMode = shuffleMode;
        	// The service's playlist is reshuffled only when there is no activity playlist or its
        	// order differs from the activity's; when both already share an order it is left
        	// alone.
        	if (shuffleMode == ShuffleMode.SHUFFLE
                && (playlist == null 
                   || !currentPlaylist.hasSameOrder(playlist))) {
            		currentPlaylist.shuffle();
        	}
        }
        updateShuffleIndicator(shuffleMode);
        // Preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

	/**
	 * The manager receives only the file name in the intent; the playlist itself is handed over
	 * through the static setCurrentPlaylist, which has to happen before startService.
	 */
	private void savePlaylistToFile() {
		Intent playlistIntent = new Intent(
				"com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.action.SAVE", 
				null, this, Audio230334_PlaylistManager.class);
		playlistIntent.putExtra(
			"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", 
			"Audio230334_playlist.json");
		Audio230334_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

    /**
     * Selects the track in the activity's playlist, then, when the adapter has an item at that
     * position and a service is known, hands the playlist to the service and sends a PLAY request
     * with the track index.
     */
    private void playTrack(int index) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
	
	    // The item is taken from the adapter, so a position past the adapter's items gives no item
	    // and nothing is sent to the service.
	    PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
	    AudioItem audioItem = (recyclerAdapter != null ? 
	    		(AudioItem)recyclerAdapter.getItem(index) : 
	    		null);

	    if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
    	    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    	    playIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
			startService(playIntent);
			
			// Clearing titleView makes the next updateSeekBar read the new track's title from the
			// service.
			titleView = null;
			
			// An unbound service is bound with the play intent; once connected, onServiceConnected
			// refreshes the seek bar itself.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
	    }
    }

	@Override
	public void onClick(View v) {
		Intent controlService;
	    if (v != null) {
    	    switch(v.getId()) {
        	case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
            	    controlService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    	    // Play resumes at the playlist's current index, or track 0 when there is no
		    	    // playlist, with player type 0 as in onStart.
		    	    controlService.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		    	    controlService.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                	startService(controlService);
                	getEventName();
                	getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
	                controlService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(controlService);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
	                controlService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(controlService);
                }
                break;
            case R.id.prev:
                // isPlayingCurrent has already checked that audioService is not null, so it can be
                // used here without another check.
                if (isPlayingCurrent()) {
                    controlService = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(controlService);
                }
                else if (playlist != null) {
                    // Without a matching service the selection moves within the activity's
                    // playlist and the list is redrawn to show it; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                    	recyclerAdapter.notifyDataSetChanged();
                    }
                }
                else {
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();                	
                }
                break;
            case R.id.next:
            	if (isPlayingCurrent()) {
            		controlService = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            		startService(controlService);
            	}
            	else if (playlist != null) {
            		// The MANUAL reason tells the playlist the advance came from the user, not
            		// from the end of a track.
            		playlist.advance(Playlist.AdvanceReason.MANUAL);
            		RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
            		if (recyclerAdapter != null) {
            			recyclerAdapter.notifyDataSetChanged();
            		}
            	}
            	else {
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();                	
            	}
            	break;
            case R.id.indicator_shuffle:
            	// Shuffle toggles between the two modes with a toast naming the new one.
            	ShuffleMode shuffleMode = getShuffleMode();
            	if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            		setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            	}
            	else {
            		setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            	}
            	break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                break;
    	    }
	    }
	}
	
	/**
	 * Called from a lookup listener; it forgets the finished task and item at once, then posts the
	 * dialog work to the main thread, swapping the progress dialog for the filled info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
	    // Cleared before posting, so a state save in between no longer records a lookup in
	    // progress.
	    trackInfoTask = null;
	    pendingItem = null;
	    if (handler != null) {
	        handler.post(new Runnable() {
	            @Override
	            public void run() {
	                removeDialog(DIALOG_GETTING_TRACK_INFO);
	                fillTrackInfo(item, info);
	                trackInfoScrollY = 0;
	                showingTrackInfo = true;
	                showDialog(DIALOG_TRACK_INFO);
	                // The boolean result is not used here.
	                isNewBadHtml(item.uri);
	            }
	        });
	    }
	}

	/**
	 * Fills the dialog fields for a stream item. With real info the title gets the stream's song
	 * title after two line separators, for example "My Radio" with "Artist - Song" becomes "My
	 * Radio", a blank line, then "Artist - Song"; the shoutcast text lists online status, current
	 * and unique listeners, peak, maximum and bitrate, one per line.
	 */
	private void fillTrackInfo(final AudioItem item, final TrackInfo2 info) {
    	String shoutcast;
        // The comparison with TrackInfo2.empty() is by reference, so only that exact object counts
        // as the no-info case.
        if (info != null && info != TrackInfo2.empty()) {
        	String lineSeparator = System.getProperty("line.separator");
        	String details = info.getSongTitle();
        	if (details.length() > 0) {
        		trackInfoTitle = item.title + lineSeparator + lineSeparator + details;
        	}
        	else {
        		trackInfoTitle = item.title;
        	}
        	// A status other than 0 reads as online, 0 as offline.
        	shoutcast =
  			      	getString(info.status != 0 ? R.string.metadata_status_online
		                : R.string.metadata_status_offline)
        	        + lineSeparator
                	+ getString(R.string.metadata_current_listeners, 
                			info.currentListeners, 
                			info.uniqueListeners)
                	+ lineSeparator
                	+ getString(R.string.metadata_peak_listeners, info.peakListeners)
                	+ lineSeparator
                	+ getString(R.string.metadata_max_listeners, info.maxListeners)
                	+ lineSeparator
                	+ getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
        	trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Stream info has no artist, album or year, so those sections are hidden; the description
        // comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
	}

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {        
        case DIALOG_TRACK_INFO:
            // Each section below is shown with its heading and divider only when its text is
            // non-empty, and is hidden entirely otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackInfoText != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                    trackInfoText.setText(title);
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                trackInfoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null && trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                trackInfoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null && trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                trackInfoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null && trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                trackInfoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null && trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);

                        final ScrollView scrollview = 
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once would be limited by the old content height.
                            scrollview.post(new Runnable(){

                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (trackInfoText != null) {
                        trackInfoText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // A local copy is captured so the listeners below still refer to this item after
            // pendingItem is cleared.
            final AudioItem trackInfoItem = pendingItem;
            if (trackInfoItem != null) {
                // Live items are looked up only when their uri is new; a repeated uri goes
                // straight to the dialog with empty info.
                if (trackInfoItem.type.isLive()) {
                    if (isNewBadHtml(trackInfoItem.uri)) {
                        pendingItem = trackInfoItem;
                        final TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                        	@Override
                            public void onTrackInfo(final TrackInfo2 info) {
                        		showTrackInfo(trackInfoItem, info);
                            }
                        };
                        final StreamMetadataTask task = new StreamMetadataTask(metadataListener);
            			trackInfoTask = task;
            			task.execute(trackInfoItem.uri);
                        return;
                    }
                	// With empty info fillTrackInfo shows just the item title and description.
                	showTrackInfo(trackInfoItem, TrackInfo2.empty());
                    return;
                }
                pendingItem = trackInfoItem;
                final TrackInfoTask.Listener audioListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 info) {
                        // A failed lookup (null) shows no tags, as untagged info does.
                        final TrackInfo2 tags = info != null ? info : TrackInfo2.empty();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // A non-empty tagged title wins, else the playlist item's own;
                                    // the description is the item's.
                                    trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : trackInfoItem.title;
                                    // Tag values are shown as they come, so a tag set without
                                    // artist, album or year hides those sections.
                                    trackInfoArtist = tags.artist;
                                    trackInfoAlbum = tags.album;
                                    trackInfoYear = tags.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackInfoItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Asset items are opened through the asset manager and the task reads from the
                // file descriptor.
                if (trackInfoItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(audioListener);
                    trackInfoTask = task;
                    try {
                        String fullPath = trackInfoItem.uri;
                        // Assets sit under playlist.folder when it is set. For example, folder
                        // "tones" with uri "a.mp3" opens "tones/a.mp3".
                        String subdir = playlist != null ? playlist.folder : null; 
                        if (subdir != null && !"".equals(subdir)) {
                            fullPath = subdir + "/" + fullPath;
                        }
                        task.execute(getAssets().openFd(fullPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable(){
                                @Override
                                public void run() {
                                    showTrackInfo(trackInfoItem, TrackInfo2.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                // Anything that isn't live or an asset is read by FileInfoTask from its uri.
                FileInfoTask task = new FileInfoTask(audioListener);
                trackInfoTask = task;
                task.execute(trackInfoItem.uri);
                return;
            }
            // With no pending item there is nothing to look up; the removal is posted so it runs
            // after this preparation returns.
            if (handler != null) {
    		    handler.post(new Runnable(){
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
    		}
            break;
        }        
    }
    
    @Override
	protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
        	// Ads are refreshed only on this expandable path.
        	AdManager.refresh();
        	PlaylistStatus status = Audio230334_PlaylistManager.getStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
        		return;
        	}
        	if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
        	}
        }
    }

	/**
	 * Asks the manager to read the playlist file, ignoring it when older than the given age; the
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent(
            "com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.action.LOAD",
            null, this, Audio230334_PlaylistManager.class);
        loadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230334_playlist.json");
        loadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(loadIntent);
	}
	
	/**
	 * Hands the manager an empty playlist carrying the id, source, modes and class name, plus the
	 * resource ids of the four track arrays, and asks it to expand and then save; the result
	 * arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
        Intent expandIntent = new Intent(
            "com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.action.EXPAND", 
            null, getApplicationContext(), Audio230334_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio230334/playlist_712534_617121_230334";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();	    
        // The shell is handed over through the static setter before the service starts, as in
        // savePlaylistToFile.
        Audio230334_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio230334_track_files);
        expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio230334_track_titles);
        expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio230334_track_descriptions);
        expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio230334_track_types);
        expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230334_playlist.json");
        // The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not save again
        // as the loaded handler does.
        expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls stopRefresh.
        startRefreshWhenReady();
	}
	
	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * for onCreateOptionsMenu to honour.
	 */
	private void startRefreshWhenReady() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}

	/**
	 * Also clears a pending request, so a menu created later won't start the spinner.
	 */
	private void stopRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * Installs the adapter on first use and afterwards only swaps its playlist, restores the
	 * scroll position saved by savePosition, and on a fresh launch starts track 0 when the service
	 * is stopped, or paused on a different playlist.
	 */
	private void updateList() {
	    if (recyclerView == null) {
	        return;
	    }
        // Get the adapter. If there isn't one, create it.
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        // The adapter is built with this activity as its three listeners and the per-activity row
        // layout.
        if (recyclerAdapter == null) {
        	recyclerView.setAdapter(new PlaylistAdapter(
        			this, this, this, playlist,
        			R.layout.audio_list_row_audio230334));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
        	}
        }

		// Defaults to row 0 when no position was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
    	    final int firstItem = prefs.getInt("listIndex", 0);
    	    if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
    	    }
        }
        if (needsRefresh && playlist != null && audioService != null) {
            boolean isSameAsService = playlist.matches(audioService.getPlaylist());
            // A playing service is left alone, and so is one paused on this same playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !isSameAsService)) {
                playTrack(0);
            }
            needsRefresh = false;
        }
	}

	/**
	 * Records the pending action, then either asks for storage permission, first through an
	 * explanation dialog when Android says one should be shown, or, when already granted, runs the
	 * action at once and clears the pending values.
	 */
	private void requestStoragePermission(final int requestCode, final int trackIndex) {
	    pendingRequestCode = requestCode;
	    pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
		        Manifest.permission.WRITE_EXTERNAL_STORAGE)
		        != PackageManager.PERMISSION_GRANTED) {
		    
		    // Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			    // The listener serves both buttons: OK requests the permission with the stored
			    // request code, while cancel or any other button drops the pending action.
			    final DialogInterface.OnClickListener clickListener =
		            new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    				    switch (which) {
    				    case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio230334.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
    				    case DialogInterface.BUTTON_NEGATIVE:
    				    default:
    				        pendingRequestCode = -1;
    				        pendingTrackIndex = -1;
                            break;
    				    }
    				}
    			};
			    
			    final DialogInterface.OnCancelListener cancelListener =
		            new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
    				}
    			};
    			
        		showPermissionDialog(getString(R.string.file_save_permission_request), 
        		        clickListener,
        		        cancelListener);
        		
		    } else {
				// The request code comes back in onRequestPermissionsResult, which maps it to a
				// ringtone type there.
				ActivityCompat.requestPermissions(this,
		            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		            requestCode);
		    }
		}
		else {
		    // Request codes 1, 2 and 3 become ringtone types 1, 2 and 4; an unknown code only
		    // clears the pending values.
		    switch (requestCode) {
	        case 1:
                setTrackAs(trackIndex, 1);
	            break;
	        case 2:
	            setTrackAs(trackIndex, 2);
	            break;
	        case 3:
	            setTrackAs(trackIndex, 4);
	            break;
	        default:
	            break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;		    
		}
	}

	/**
	 * Records the pending action and explains why system settings must be writable; OK opens the
	 * system screen for this package, and the answer comes back through onActivityResult with
	 * REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// The action string names the system screen where the user allows this app to
					// modify system settings.
					final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, 
			final String permissions[], final int[] grantResults) {
	    switch (requestCode) {
	    case 1: {
	        if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingTrackIndex, 1);
	    	}
		    break;
	    }
	    case 2: {
	        if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingTrackIndex, 2);
	    	}
		    break;
	    }
	    case 3: {
	        if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingTrackIndex, 4);
	    	}
		    break;
	    }
	    default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
	    }
	    }
        pendingRequestCode = -1;
	    pendingTrackIndex = -1;
	}

    /**
     * OK and cancel share one click listener, which tells them apart by the button id it receives;
     * dismissing the dialog runs the cancel listener.
     */
    private void showPermissionDialog(final String message, 
	        final DialogInterface.OnClickListener clickListener, 
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Checks that external storage is mounted and that the index holds an item, refuses live
	 * streams, and then starts SetRingtoneService with the item, the playlist folder and the
	 * ringtone type; each failure shows its own toast instead.
	 */
	private void setTrackAs(final int trackIndex, int ringtoneType) {
		final String storageState = Environment.getExternalStorageState();
		// The storage check comes first, so with no storage mounted even a missing playlist is
		// reported as a storage problem.
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				final AudioItem audioItem = playlist.isValidIndex(trackIndex) 
						? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					// Live items can't become a sound; the toast names the requested type via
					// getTypeName.
					if (audioItem.type.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Type 1, the ringtone, needs a phone; notification and alarm sounds are set
					// on any device.
					if (hasTelephony() || ringtoneType != 1) {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else {
						final int resId = R.string.unable_to_set_ringtone_on_wifi;
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
					}
				}
				else {
					final int resId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
				}
			}
			else {
				final int resId = R.string.error_no_playlist;
				Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A device with no TelephonyManager counts as having telephony; only a phone type of
	 * PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
	    final TelephonyManager telman = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	    return telman == null || telman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Maps ringtone type 1, 2 or 4 to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getTypeName(int ringtoneType) {
		int resId = 0;
		switch(ringtoneType) {
			case 1: 		resId = R.string.ringtone; break;
			case 2: resId = R.string.notification_sound; break;
			case 4: 	resId = R.string.alarm_sound; break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Records the text in statusText even when the title view is missing, so it can still be saved
	 * and restored.
	 */
	private void setTrackTitle(final String title) {
	    statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * On connect it takes the service from the binder, refreshes the seek bar, starts blinking if
	 * the service is paused, reconciles playlists between the activity and the service, and
	 * retints the indicators from the stored modes.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder is a ServiceBinder whose serviceRef yields the running AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            
            serviceBound = true;
            updateSeekBar();
            // A paused service is shown by a blinking time label until playback resumes or stops.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                // A service with a missing or empty playlist is given this one. A non-empty one is
                // adopted only when it matches this playlist; otherwise it is left alone.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        // The service already holds this playlist; use its copy.
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // On a fresh launch, track 0 is started once the service is bound, if the service
                // is stopped or paused on a different playlist.
                if (needsRefresh) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(currentPlaylist))) {
                        playTrack(0);
                    }
                    needsRefresh = false;
                }
            }
	        // The indicators follow the stored preferences rather than the service's own modes.
	        updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
		public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };
    
    /**
     * Keeps the cache service reference while bound and asks it to save its data under this
     * activity's cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            
            cacheBound = true;
            // Each connection asks the cache service to save to Audio230334_cache.dat.
            audioCacheService.requestSave("Audio230334_cache.dat");
        }

        @Override
		public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };
    
    /**
     * Each tick flips the current-time label between visible and invisible while playback is
     * paused; startBlinking starts it and showCurrentTime or onDestroy stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blinking and leaves the label visible, so a tick stopped midway can't leave it
     * hidden.
     */
    private void showCurrentTime() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then shows position zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
	
    /**
     * Shows pause and hides play only when the service is playing and holds this playlist; in
     * every other case play is shown and pause hidden.
     */
    private void updateControls(final boolean playing) {
	    boolean isPlayingCurrent = playing && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Runs on the seek bar's thread once a second: it copies the service position to the bar and
     * label, and reschedules itself only while the service is playing, so a pause or stop ends the
     * cycle, as does onStop clearing seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
		public void run() {
            if (audioService != null) {
	            if (seekBar != null) {
	                final int currentPosition = audioService.getPosition();
	                if (currentPosition != -1) {
		                seekBar.setProgress(currentPosition);
		                setCurrentTime(TimeFormatter.format(currentPosition));
	                }
	                else {
	    	            // A position of -1 is passed to the bar as it is, and the label shows
	    	            // "0:00".
	    	            seekBar.setProgress(currentPosition);
	                	setCurrentTime("0:00");
	                }
                    if (audioService.isPlaying()) {
    	                seekBar.postDelayed(progressUpdater, 1000L);
                    }
	            }
            }
        }
    };
    
    /**
     * True only when the cache service is bound, the url is non-empty and the cache's file for it
     * exists on disk.
     */
    private boolean isCachedFile(String url) {
    	return audioCacheService != null && url != null && url.length() > 0
    			&& new File(audioCacheService.getFilePath(url)).exists();
    }

    // Hands the given playlist to the service, carrying over the current track
    // and player state of the playlist the service is holding.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare is called before any comparison between the two playlists.
                Playlist.prepare();
                // Here the service's playlist does not match the activity's current one. Its track
                // is carried over only when it matches the new playlist; otherwise the method
                // returns before setPlaylist and the service is left untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's stored index is trusted only when it points at the
                    // item actually playing. Otherwise the playing item is looked up in the new
                    // playlist, first as an item, then by uri.
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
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
                    // An index not found in the new playlist (-1) or out of range leaves its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes on the service's playback state whenever the service held
                // a playlist, whether or not the track was carried over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The handover also happens when the service held no playlist at all; only a
            // non-matching one returns early above.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the activity's, a
     * missing file triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the service's playlist
                // with the old one: the new one goes to the service only if the service had none
                // or was holding the old one.
                final boolean useServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through its static getter rather than in the
                // intent.
                final Playlist tempPlaylist = Audio230334_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
            		playlist = tempPlaylist;
            		// The stored modes override whatever the loaded playlist carries.
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		syncServicePlaylist(playlist);
            		updateList();
            		updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back to the file straight away.
                    savePlaylistToFile();
                    if (useServicePlaylist) {
            			audioService.setPlaylist(playlist);
        	            audioService.startIndex = 0;
        	        }
                    updateSeekBar();       
                    // If the service already holds this playlist and is paused, the time label
                    // starts blinking.
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        startBlinking();
                    }
	            }
           }
           else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        	   // No usable saved playlist, so it is built again from the resource arrays.
        	   expandPlaylist();
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean useServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist tempPlaylist = Audio230334_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
            		playlist = tempPlaylist;
      				playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
            		syncServicePlaylist(playlist);
            		updateList();
            		updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (useServicePlaylist) {
            			audioService.setPlaylist(playlist);
        	            audioService.startIndex = 0;
        	        }
	            }
            	// The spinner stops even when the manager delivered no playlist.
            	stopRefresh();
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230334.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra(
                		"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that isn't a
                    // PlaylistStatus; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                    	    stopRefresh();
                            break;
                        default:
                            break;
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
    
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	final String action = intent.getAction();
        	if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action)) {
            }
        }
        
    }
    
    /**
     * Updates the controls from playback broadcasts; every broadcast is ignored unless the service
     * holds this activity's playlist, so another playlist's activity doesn't drive these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString =
                		intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra(
                		"com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 
                		0);
                final PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state) {
                // Preparing shows the new track's title and the pause button and resets position
                // and label to zero.
                case Preparing:
                    if (audioService != null) {
                    	final String trackTitle = audioService.getNowPlayingText();
	                    setTrackTitle(trackTitle);
                    }
                    updateControls(true);
                    showCurrentTime();
                    if (seekBar != null) {
                    	seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // A stopped service resets the seek bar and shows play; the title is blanked
                // unless it already shows no_track.
                case Stopped:
                    resetSeekBar();
	                updateControls(false);
	                showCurrentTime();
	                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {                       
	                    setTrackTitle("");
	                }
                    break;
                case Playing:
                	// Playing refreshes the whole seek bar, which also restarts the one-second
                	// progress updates.
                	updateSeekBar();
	                updateControls(true);
	                showCurrentTime();
                    break;
            	// Paused shows play and starts the blinking time label.
            	case Paused:
                    updateControls(false);
                    startBlinking();
            	    break;
    	        default:
    	            break;
                }
                // The list is redrawn after any state change so row state follows the service.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                	recyclerAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
            	// The service's reported position moves the bar and label even if the user is
            	// dragging.
            	if (seekBar != null) {
                	final int seekPosition = 
                	    intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                	seekBar.setProgress(seekPosition);
                    final String positionString = TimeFormatter.format(seekPosition);
                    setCurrentTime(positionString);
                }
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	String trackTitle = 
                	    intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
            	// An empty now-playing text shows no_track. For example, when the service is
            	// stopped and the title shows "Song A", a new text is replaced by an empty title
            	// instead.
            	if (trackTitle == null || trackTitle.length() == 0) {
            				trackTitle = getString(R.string.no_track);
            	}
            	else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
            			&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
            				trackTitle = "";
            	}
           	    setTrackTitle(trackTitle);
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                // An error message from the service takes the title's place; a missing message
                // leaves the title as it is.
                String errorMessage = intent.getStringExtra(
                		"com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                	setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Reconciles the cache service's entries with the playlist in the background and reports
     * whether any row changed; owner has to be set before execute, since doInBackground reads it
     * without a check.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
        Audio230334 owner;
        
        @Override
        protected void onCancelled() {
        }
        
        @Override
        protected Object doInBackground(Object... params) {
            boolean invalidate = false;
            // Nothing is done, and false is returned, unless both a playlist and the cache service
            // are available.
            if (owner.playlist != null && owner.audioCacheService != null) {
            	final boolean enableRemoveCache = CachePreferences.isCacheEnabled();
                final boolean enableCaching = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // Play states are tracked only when the service holds this playlist; otherwise
                    // the empty item is compared, which is meant to match no row.
                    final boolean playlistPlayable = owner.playlist.matches(owner.audioService.getPlaylist());
                    final AudioItem playerItem = playlistPlayable ? 
                    		owner.audioService.getCurrentItem() :
                    		AudioItem.empty();
	                // The loop checks for cancellation before each item, so onStop's cancel ends
	                // it early.
	                for (int i = 0, size = owner.playlist.size(); i < size && !isCancelled(); i++) {
	                    final AudioItem audioItem = owner.playlist.getItem(i);
	                	if (audioItem != null) {
		                    final String url = audioItem.uri;
		                    final boolean mightBePlaying = audioItem.matches(playerItem);
		                    if (owner.audioCacheService.contains(url)) {
		                    	final CacheItem item = owner.audioCacheService.getItem(url);
		                        // A flagged entry keeps its flag only when removal of unused files
		                        // is enabled and its file exists; otherwise the flag is cleared.
		                        if (item.flagged && !(enableRemoveCache && owner.isCachedFile(url))) {
		                            owner.audioCacheService.setFlag(url, false);
		                            invalidate = true;
		                        }
		                        final CacheState state = item.state;
		                        // With auto-download on, a queued cacheable non-live item is
		                        // downloaded; this branch skips the play-state check below.
		                        if (enableCaching && state == CacheState.QUEUED) {
		                            if (audioItem.isCacheable()
		                            		&& !audioItem.type.isLive()) {
		                            	owner.audioCacheService.download(audioItem.uri, false, false);
		                            }
		                        }
		                        else {
    		                        // A row marked playing or streaming that isn't the service's
    		                        // current item is set back to stopped.
    		                        if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                        if (!playlistPlayable || !mightBePlaying) {
    		                                owner.audioCacheService.setStatus(url, CacheState.STOPPED);
    		                                invalidate = true;
    		                            }
                                    }
		                        }
		                    }
		                    // The service's current item gets STREAMING or PLAYING while it plays,
		                    // PAUSED while paused; other states leave it alone.
		                    if (playlistPlayable && mightBePlaying) {
		                    	if (owner.audioService.isPlaying()) {
		                    		if (owner.audioService.isStreaming()) { 
			                    		owner.audioCacheService.setStatus(url, CacheState.STREAMING);
		                    		}
		                    		else {
			                    		owner.audioCacheService.setStatus(url, CacheState.PLAYING);
		                    		}
		                            invalidate = true;
		                    	}
		                    	else if (owner.audioService.isPaused()) {
		                    		owner.audioCacheService.setStatus(url, CacheState.PAUSED);
                                    invalidate = true;
		                    	}
		                    }
	                	}
	                }
                }
                else {
	                // Without a playback service only the flags are reconciled, by the same rule
	                // as above.
	                for (int i = 0, size = owner.playlist.size(); i < size && !isCancelled(); i++) {
	                    final AudioItem audioItem = owner.playlist.getItem(i);
	                	if (audioItem != null) {
		                    final String url = audioItem.uri;
		                    if (owner.audioCacheService.contains(url)) {
		                    	final CacheItem item = owner.audioCacheService.getItem(url);
		                        if (item.flagged && !(enableRemoveCache && owner.isCachedFile(url))) {
		                            owner.audioCacheService.setFlag(url, false);
		                            invalidate = true;
		                        }
		                    }
	                	}
	                }
                }
	        }
            else if (owner.playlist != null) {
            }
            // The boolean is boxed because the task's result type is Object.
            return new Boolean(invalidate);
        }

        @Override
        protected void onPostExecute(Object result) {
            final Boolean invalidate = (Boolean)result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && invalidate && owner.recyclerView != null) {
            	RecyclerView.Adapter recyclerAdapter = owner.recyclerView.getAdapter();
            	if (recyclerAdapter != null) {
            		recyclerAdapter.notifyDataSetChanged();
            	}
            }
        }
    }
}
