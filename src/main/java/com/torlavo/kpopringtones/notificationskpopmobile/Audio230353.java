package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Bundled tones and a remote tone; the remote tone makes the list expandable, so it goes through
 * Audio230353_PlaylistManager. Its track info comes from Audio230353TrackCallback,
 * Audio230353TrackInfoCallback, Audio230353ShowTrackInfoRunnable and
 * Audio230353TrackInfoErrorRunnable.
 */
public class Audio230353 extends PlaylistScreen {
	public Audio230353() {
		super(R.string.Audio230353_activity_title, R.layout.audio_list_row_audio230353, R.array.Audio230353_track_files,
				R.array.Audio230353_track_titles, R.array.Audio230353_track_descriptions, R.array.Audio230353_track_types,
				Audio230353_PlaylistManager.class);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio230353_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio230353_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistStatus getManagerStatus() {
		return Audio230353_PlaylistManager.getStatus(this);
	}

	@Override
	StreamMetadataTask.TrackCallback streamCallback(AudioItem item) {
		return new Audio230353TrackCallback(this, item);
	}

	@Override
	TrackInfoCallback tagsCallback(AudioItem item) {
		return new Audio230353TrackInfoCallback(this, item);
	}

	@Override
	Runnable noInfo(AudioItem item) {
		return new Audio230353ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable failure() {
		return new Audio230353TrackInfoErrorRunnable(this);
	}
}
