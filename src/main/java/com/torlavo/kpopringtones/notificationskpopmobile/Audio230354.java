package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Bundled tones and a remote tone; the remote tone makes the list expandable, so it goes through
 * Audio230354_PlaylistManager. Its track info comes from Audio230354TrackCallback,
 * Audio230354TrackInfoCallback, Audio230354ShowTrackInfoRunnable and
 * Audio230354TrackInfoErrorRunnable.
 */
public class Audio230354 extends PlaylistScreen {
	public Audio230354() {
		super(R.string.Audio230354_activity_title, R.layout.audio_list_row_audio230354, R.array.Audio230354_track_files,
				R.array.Audio230354_track_titles, R.array.Audio230354_track_descriptions, R.array.Audio230354_track_types,
				Audio230354_PlaylistManager.class);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio230354_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio230354_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistStatus getManagerStatus() {
		return Audio230354_PlaylistManager.readStatus(this);
	}

	@Override
	StreamMetadataTask.TrackCallback streamCallback(AudioItem item) {
		return new Audio230354TrackCallback(this, item);
	}

	@Override
	TrackInfoCallback tagsCallback(AudioItem item) {
		return new Audio230354TrackInfoCallback(this, item);
	}

	@Override
	Runnable noInfo(AudioItem item) {
		return new Audio230354ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable failure() {
		return new Audio230354TrackInfoErrorRunnable(this);
	}
}
