package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a Playlist with MediaPlayer. Screens bind to it (ServiceBinder) to hand over their
 * playlist and read the player's state, and start it with the play, pause, stop, previous and
 * next actions. Each change is broadcast with category DEFAULT: STATE_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED (after a seek), TRACK_CHANGED and ERROR.
 * <p>
 * An asset track is read from the app's assets, inside the playlist's folder when it has one. A
 * remote track is played from the file the cache downloaded for it, if there is one, and
 * streamed from its URL otherwise. A download asked for with AUTOPLAY is played as soon as the
 * cache reports it, when its track is in the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	private static final String ACTION_START = "com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START";
	private static final String ACTION_PLAY = "com.torlavo.kpopringtones.notificationskpopmobile.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.torlavo.kpopringtones.notificationskpopmobile.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.torlavo.kpopringtones.notificationskpopmobile.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.torlavo.kpopringtones.notificationskpopmobile.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.torlavo.kpopringtones.notificationskpopmobile.audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = "com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.torlavo.kpopringtones.notificationskpopmobile.extra.TO_PATH";
	private static final String EXTRA_AUTOPLAY = "com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY";
	private static final String CACHE_DOWNLOADED = "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.broadcast.DOWNLOADED";
	private static final String CACHE_ALREADY_IN_CACHE = "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * Track that a play request without TRACK_INDEX starts at, and that START plays when autoplay
	 * is on.
	 */
	public int startIndex;
	private boolean autoPlay;
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private MediaPlayer player;
	private PlaybackState playbackState = PlaybackState.Stopped;
	private AudioItem currentItem;
	/** Id of the playlist that currentItem came from. */
	private String currentPlaylistId;
	private boolean streaming;
	private String nowPlayingText = "";
	private int playerType;
	/** Files the cache has downloaded, by the uri they came from. */
	private final Map<String, String> cachedFiles = new HashMap<String, String>();
	private BroadcastReceiver cacheReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		cacheReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				String path = intent.getStringExtra(EXTRA_TO_PATH);
				if (uri == null || path == null)
					return;
				cachedFiles.put(uri, path);
				if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false) && playlist != null) {
					int index = playlist.indexOfUri(uri);
					if (index != -1) {
						playlist.setCurrentIndex(index);
						startTrack();
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter(CACHE_DOWNLOADED);
		filter.addAction(CACHE_ALREADY_IN_CACHE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(cacheReceiver, filter);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null || intent.getAction() == null)
			return START_NOT_STICKY;
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		String action = intent.getAction();
		if (ACTION_START.equals(action)) {
			if (autoPlay && playbackState == PlaybackState.Stopped)
				play(startIndex);
		} else if (ACTION_PLAY.equals(action)) {
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex));
		} else if (ACTION_PAUSE.equals(action)) {
			if (playbackState == PlaybackState.Playing) {
				player.pause();
				setPlaybackState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.size() > 0) {
				playlist.previous();
				startTrack();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
				startTrack();
			else
				stop();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(cacheReceiver);
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Hands over the playlist that the next requests play from. A track already playing goes on.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * @param autoPlay True to have START play startIndex while nothing plays
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/**
	 * @return True when a track is loaded, playing or paused, so it has a position and duration
	 */
	public boolean isPrepared() {
		return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
	}

	/**
	 * @return True when the current track is read over the network rather than from the app or
	 *         the cache
	 */
	public boolean isStreaming() {
		return currentItem != null && streaming;
	}

	/**
	 * @return The track being played or paused, or null when stopped
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/**
	 * @return Position in milliseconds, or -1 without a loaded track
	 */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * @return Duration in milliseconds, or -1 without a loaded track
	 */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/**
	 * Moves within the loaded track; POSITION_CHANGED follows once the player got there.
	 */
	public void seekTo(int position) {
		if (isPrepared())
			player.seekTo(position);
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Resumes the track at index when it is the paused one, leaves it alone when it is already
	 * loading or playing, and starts it otherwise. A track of another playlist is another one, even
	 * with the same file.
	 */
	private void play(int index) {
		if (playlist == null || !playlist.isPlayable(index))
			return;
		if (!isStopped() && index == playlist.getCurrentIndex() && AudioItem.areSame(currentItem, playlist.getItem(index))
				&& TextUtils.equals(currentPlaylistId, playlist.id)) {
			if (isPaused()) {
				player.start();
				setPlaybackState(PlaybackState.Playing);
			}
			return;
		}
		playlist.setCurrentIndex(index);
		startTrack();
	}

	/**
	 * Loads the playlist's current track into a new player, which starts it once prepared.
	 */
	private void startTrack() {
		AudioItem item = playlist.getCurrentItem();
		releasePlayer();
		if (item == null) {
			stop();
			return;
		}
		currentItem = item;
		currentPlaylistId = playlist.id;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		setNowPlayingText(item.title.length() > 0 ? item.title : item.uri);
		sendBroadcast(newBroadcast("TRACK_CHANGED"));
		setPlaybackState(PlaybackState.Preparing);
		try {
			setDataSource(item);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	private void setDataSource(AudioItem item) throws IOException {
		String cachedFile = cachedFiles.get(item.uri);
		streaming = false;
		if (item.isAsset()) {
			String folder = playlist.folder;
			String name = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
			AssetFileDescriptor afd = getAssets().openFd(name);
			try {
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				afd.close();
			}
		} else if (cachedFile != null && new File(cachedFile).exists()) {
			player.setDataSource(cachedFile);
		} else {
			streaming = true;
			player.setDataSource(item.uri);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setPlaybackState(PlaybackState.Playing);
	}

	/**
	 * Plays the track that the playlist's repeat mode picks next, or stops at the end.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC))
			startTrack();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Intent intent = newBroadcast("POSITION_CHANGED");
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", getPosition());
		sendBroadcast(intent);
	}

	/**
	 * Stops after a track could not be played, and tells the screens why.
	 */
	private void fail() {
		String title = currentItem != null ? nowPlayingText : "";
		stop();
		Intent intent = newBroadcast("ERROR");
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE",
				getString(R.string.unable_to_play_track, title));
		sendBroadcast(intent);
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		streaming = false;
		if (playbackState != PlaybackState.Stopped)
			setPlaybackState(PlaybackState.Stopped);
		setNowPlayingText("");
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null)
			playlist.playbackState = state;
		Intent intent = newBroadcast("STATE_CHANGED");
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE", state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		sendBroadcast(intent);
	}

	private void setNowPlayingText(String text) {
		if (text.equals(nowPlayingText))
			return;
		nowPlayingText = text;
		Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT", text);
		sendBroadcast(intent);
	}

	private Intent newBroadcast(String name) {
		Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
