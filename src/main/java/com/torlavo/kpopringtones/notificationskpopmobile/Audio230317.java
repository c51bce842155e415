package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Bundled tones and a remote tone; the remote tone makes the list expandable, so it goes through
 * Audio230317_PlaylistManager. Its track info comes from Audio230317TrackCallback,
 * Audio230317TrackInfoCallback, Audio230317ShowTrackInfoRunnable and
 * Audio230317TrackInfoErrorRunnable.
 */
public class Audio230317 extends PlaylistScreen {
	public Audio230317() {
		super(R.string.Audio230317_activity_title, R.layout.audio_list_row_audio230317, R.array.Audio230317_track_files,
				R.array.Audio230317_track_titles, R.array.Audio230317_track_descriptions, R.array.Audio230317_track_types,
				Audio230317_PlaylistManager.class);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio230317_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio230317_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	PlaylistStatus getManagerStatus() {
		return Audio230317_PlaylistManager.readStatus(this);
	}

	@Override
	StreamMetadataTask.TrackCallback streamCallback(AudioItem item) {
		return new Audio230317TrackCallback(this, item);
	}

	@Override
	TrackInfoCallback tagsCallback(AudioItem item) {
		return new Audio230317TrackInfoCallback(this, item);
	}

	@Override
	Runnable noInfo(AudioItem item) {
		return new Audio230317ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable failure() {
		return new Audio230317TrackInfoErrorRunnable(this);
	}
}
