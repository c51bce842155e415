package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Bundled tones and a remote tone; the remote tone makes the list expandable, so it goes through
 * Audio230363_PlaylistManager. Its track info comes from Audio230363TrackCallback,
 * Audio230363TrackInfoCallback, Audio230363ShowTrackInfoTask and Audio230363ToastTask.
 */
public class Audio230363 extends PlaylistScreen {
	public Audio230363() {
		super(R.string.Audio230363_activity_title, R.layout.audio_list_row_audio230363, R.array.Audio230363_track_files,
				R.array.Audio230363_track_titles, R.array.Audio230363_track_descriptions, R.array.Audio230363_track_types,
				Audio230363_PlaylistManager.class);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio230363_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio230363_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistStatus getManagerStatus() {
		return Audio230363_PlaylistManager.getStatus(this);
	}

	@Override
	StreamMetadataTask.TrackCallback streamCallback(AudioItem item) {
		return new Audio230363TrackCallback(this, item);
	}

	@Override
	TrackInfoCallback tagsCallback(AudioItem item) {
		return new Audio230363TrackInfoCallback(this, item);
	}

	@Override
	Runnable noInfo(AudioItem item) {
		return new Audio230363ShowTrackInfoTask(this, item);
	}

	@Override
	Runnable failure() {
		return new Audio230363ToastTask(this);
	}
}
