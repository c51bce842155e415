package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Bundled tones and a remote tone; the remote tone makes the list expandable, so it goes through
 * Audio230355_PlaylistManager. Its track info comes from Audio230355TrackCallbackAdapter,
 * Audio230355TrackInfoLoadedCallback, TrackInfoFallbackTask and TrackInfoErrorToast.
 */
public class Audio230355 extends PlaylistScreen {
	public Audio230355() {
		super(R.string.Audio230355_activity_title, R.layout.audio_list_row_audio230355, R.array.Audio230355_track_files,
				R.array.Audio230355_track_titles, R.array.Audio230355_track_descriptions, R.array.Audio230355_track_types,
				Audio230355_PlaylistManager.class);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio230355_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio230355_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistStatus getManagerStatus() {
		return Audio230355_PlaylistManager.getStatus(this);
	}

	@Override
	StreamMetadataTask.TrackCallback streamCallback(AudioItem item) {
		return new Audio230355TrackCallbackAdapter(this, item);
	}

	@Override
	TrackInfoCallback tagsCallback(AudioItem item) {
		return new Audio230355TrackInfoLoadedCallback(this, item);
	}

	@Override
	Runnable noInfo(AudioItem item) {
		return new TrackInfoFallbackTask(this, item);
	}

	@Override
	Runnable failure() {
		return new TrackInfoErrorToast(this);
	}
}
