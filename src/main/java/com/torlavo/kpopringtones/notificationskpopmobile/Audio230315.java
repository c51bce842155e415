package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Bundled tones and a remote tone; the remote tone makes the list expandable, so it goes through
 * Audio230315_PlaylistManager. Its track info comes from Audio230315TrackCallback,
 * Audio230315TrackInfoCallback, Audio230315ShowTrackInfoRunnable and
 * Audio230315TrackInfoErrorRunnable.
 */
public class Audio230315 extends PlaylistScreen {
	public Audio230315() {
		super(R.string.Audio230315_activity_title, R.layout.audio_list_row_audio230315, R.array.Audio230315_track_files,
				R.array.Audio230315_track_titles, R.array.Audio230315_track_descriptions, R.array.Audio230315_track_types,
				Audio230315_PlaylistManager.class);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio230315_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio230315_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistStatus getManagerStatus() {
		return Audio230315_PlaylistManager.getStatus(this);
	}

	@Override
	StreamMetadataTask.TrackCallback streamCallback(AudioItem item) {
		return new Audio230315TrackCallback(this, item);
	}

	@Override
	TrackInfoCallback tagsCallback(AudioItem item) {
		return new Audio230315TrackInfoCallback(this, item);
	}

	@Override
	Runnable noInfo(AudioItem item) {
		return new Audio230315ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable failure() {
		return new Audio230315TrackInfoErrorRunnable(this);
	}
}
