package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Bundled tones and a remote tone; the remote tone makes the list expandable, so it goes through
 * Audio230336_PlaylistManager. Its track info comes from Audio230336TrackCallback,
 * Audio230336TrackInfoCallback, Audio230336ShowTrackInfoRunnable and
 * Audio230336TrackInfoErrorRunnable.
 */
public class Audio230336 extends PlaylistScreen {
	public Audio230336() {
		super(R.string.Audio230336_activity_title, R.layout.audio_list_row_audio230336, R.array.Audio230336_track_files,
				R.array.Audio230336_track_titles, R.array.Audio230336_track_descriptions, R.array.Audio230336_track_types,
				Audio230336_PlaylistManager.class);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio230336_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio230336_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistStatus getManagerStatus() {
		return Audio230336_PlaylistManager.readStatus(this);
	}

	@Override
	StreamMetadataTask.TrackCallback streamCallback(AudioItem item) {
		return new Audio230336TrackCallback(this, item);
	}

	@Override
	TrackInfoCallback tagsCallback(AudioItem item) {
		return new Audio230336TrackInfoCallback(this, item);
	}

	@Override
	Runnable noInfo(AudioItem item) {
		return new Audio230336ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable failure() {
		return new Audio230336TrackInfoErrorRunnable(this);
	}
}
