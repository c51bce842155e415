package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Bundled tones and a remote tone; the remote tone makes the list expandable, so it goes through
 * Audio230302_PlaylistManager. Its track info comes from Audio230302TrackCallback,
 * Audio230302TrackInfoCallback, Audio230302ShowTrackInfoRunnable and Audio230302TrackInfoErrorRunnable.
 */
public class Audio230302 extends PlaylistScreen {
	public Audio230302() {
		super(R.string.Audio230302_activity_title, R.layout.audio_list_row_audio230302, R.array.Audio230302_track_files,
				R.array.Audio230302_track_titles, R.array.Audio230302_track_descriptions, R.array.Audio230302_track_types,
				Audio230302_PlaylistManager.class);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio230302_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio230302_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistStatus getManagerStatus() {
		return Audio230302_PlaylistManager.getStatus(this);
	}

	@Override
	StreamMetadataTask.TrackCallback streamCallback(AudioItem item) {
		return new Audio230302TrackCallback(this, item);
	}

	@Override
	TrackInfoCallback tagsCallback(AudioItem item) {
		return new Audio230302TrackInfoCallback(this, item);
	}

	@Override
	Runnable noInfo(AudioItem item) {
		return new Audio230302ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable failure() {
		return new Audio230302TrackInfoErrorRunnable(this);
	}
}
