package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Bundled tones and a remote tone; the remote tone makes the list expandable, so it goes through
 * Audio230309_PlaylistManager. Its track info comes from Audio230309TrackCallback,
 * Audio230309TrackInfoCallback, Audio230309ShowTrackInfoRunnable and
 * Audio230309TrackInfoErrorRunnable.
 */
public class Audio230309 extends PlaylistScreen {
	public Audio230309() {
		super(R.string.Audio230309_activity_title, R.layout.audio_list_row_audio230309, R.array.Audio230309_track_files,
				R.array.Audio230309_track_titles, R.array.Audio230309_track_descriptions, R.array.Audio230309_track_types,
				Audio230309_PlaylistManager.class);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio230309_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio230309_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	PlaylistStatus getManagerStatus() {
		return Audio230309_PlaylistManager.readStatus(this);
	}

	@Override
	StreamMetadataTask.TrackCallback streamCallback(AudioItem item) {
		return new Audio230309TrackCallback(this, item);
	}

	@Override
	TrackInfoCallback tagsCallback(AudioItem item) {
		return new Audio230309TrackInfoCallback(this, item);
	}

	@Override
	Runnable noInfo(AudioItem item) {
		return new Audio230309ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable failure() {
		return new Audio230309TrackInfoErrorRunnable(this);
	}
}
