package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Bundled tones and a remote tone; the remote tone makes the list expandable, so it goes through
 * Audio230353_PlaylistManager. Its track info comes from Audio230353$16 to $19.
 */
public class Audio230353 extends PlaylistScreen {
	public Audio230353() {
		super(R.string.Audio230353_activity_title, R.layout.audio_list_row_audio230353, R.array.Audio230353_track_files,
				R.array.Audio230353_track_titles, R.array.Audio230353_track_descriptions, R.array.Audio230353_track_types,
				Audio230353_PlaylistManager.class);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio230353_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio230353_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistStatus getManagerStatus() {
		return Audio230353_PlaylistManager.getStatus(this);
	}

	@Override
	StreamMetadataTask.TrackCallback streamCallback(AudioItem item) {
		return new Audio230353$16(this, item);
	}

	@Override
	TrackInfoCallback tagsCallback(AudioItem item) {
		return new Audio230353$17(this, item);
	}

	@Override
	Runnable noInfo(AudioItem item) {
		return new Audio230353$18(this, item);
	}

	@Override
	Runnable failure() {
		return new Audio230353$19(this);
	}
}
