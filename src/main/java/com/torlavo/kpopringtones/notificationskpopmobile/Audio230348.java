package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Bundled tones and a remote tone; the remote tone makes the list expandable, so it goes through
 * Audio230348_PlaylistManager. Its track info comes from Audio230348TrackCallback,
 * Audio230348TrackInfoCallback, Audio230348ShowTrackInfoRunnable and
 * Audio230348TrackInfoErrorRunnable.
 */
public class Audio230348 extends PlaylistScreen {
	public Audio230348() {
		super(R.string.Audio230348_activity_title, R.layout.audio_list_row_audio230348, R.array.Audio230348_track_files,
				R.array.Audio230348_track_titles, R.array.Audio230348_track_descriptions, R.array.Audio230348_track_types,
				Audio230348_PlaylistManager.class);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio230348_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio230348_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistStatus getManagerStatus() {
		return Audio230348_PlaylistManager.readStatus(this);
	}

	@Override
	StreamMetadataTask.TrackCallback streamCallback(AudioItem item) {
		return new Audio230348TrackCallback(this, item);
	}

	@Override
	TrackInfoCallback tagsCallback(AudioItem item) {
		return new Audio230348TrackInfoCallback(this, item);
	}

	@Override
	Runnable noInfo(AudioItem item) {
		return new Audio230348ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable failure() {
		return new Audio230348TrackInfoErrorRunnable(this);
	}
}
