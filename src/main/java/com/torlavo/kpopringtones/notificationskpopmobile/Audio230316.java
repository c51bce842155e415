package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Bundled tones and a remote tone; the remote tone makes the list expandable, so it goes through
 * Audio230316_PlaylistManager. Its track info comes from Audio230316TrackCallback,
 * Audio230316TrackInfoCallback, Audio230316ShowTrackInfoRunnable and
 * Audio230316TrackInfoErrorRunnable.
 */
public class Audio230316 extends PlaylistScreen {
	public Audio230316() {
		super(R.string.Audio230316_activity_title, R.layout.audio_list_row_audio230316, R.array.Audio230316_track_files,
				R.array.Audio230316_track_titles, R.array.Audio230316_track_descriptions, R.array.Audio230316_track_types,
				Audio230316_PlaylistManager.class);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio230316_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio230316_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	PlaylistStatus getManagerStatus() {
		return Audio230316_PlaylistManager.getStatus(this);
	}

	@Override
	StreamMetadataTask.TrackCallback streamCallback(AudioItem item) {
		return new Audio230316TrackCallback(this, item);
	}

	@Override
	TrackInfoCallback tagsCallback(AudioItem item) {
		return new Audio230316TrackInfoCallback(this, item);
	}

	@Override
	Runnable noInfo(AudioItem item) {
		return new Audio230316ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable failure() {
		return new Audio230316TrackInfoErrorRunnable(this);
	}
}
