package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Bundled tones and a remote tone; the remote tone makes the list expandable, so it goes through
 * Audio230300_PlaylistManager. Its track info comes from TrackCallbackHandler,
 * TrackInfoCallbackHandler, Audio230300ShowTrackInfoRunnable and Audio230300TrackInfoErrorRunnable.
 */
public class Audio230300 extends PlaylistScreen {
	public Audio230300() {
		super(R.string.Audio230300_activity_title, R.layout.audio_list_row_audio230300, R.array.Audio230300_track_files,
				R.array.Audio230300_track_titles, R.array.Audio230300_track_descriptions, R.array.Audio230300_track_types,
				Audio230300_PlaylistManager.class);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio230300_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio230300_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistStatus getManagerStatus() {
		return Audio230300_PlaylistManager.getStatus(this);
	}

	@Override
	StreamMetadataTask.TrackCallback streamCallback(AudioItem item) {
		return new TrackCallbackHandler(this, item);
	}

	@Override
	TrackInfoCallback tagsCallback(AudioItem item) {
		return new TrackInfoCallbackHandler(this, item);
	}

	@Override
	Runnable noInfo(AudioItem item) {
		return new Audio230300ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable failure() {
		return new Audio230300TrackInfoErrorRunnable(this);
	}
}
