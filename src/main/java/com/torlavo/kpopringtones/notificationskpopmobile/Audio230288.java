package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Bundled tones, a remote tone and a live radio stream; the stream and the remote tone make the list
 * expandable, so it goes through Audio230288_PlaylistManager. Its track info comes from
 * Audio230288TrackCallback, Audio230288TrackInfoCallback, Audio230288ShowTrackInfoRunnable and
 * Audio230288TrackInfoErrorRunnable.
 */
public class Audio230288 extends PlaylistScreen {
	public Audio230288() {
		super(R.string.Audio230288_activity_title, R.layout.audio_list_row_audio230288, R.array.Audio230288_track_files,
				R.array.Audio230288_track_titles, R.array.Audio230288_track_descriptions, R.array.Audio230288_track_types,
				Audio230288_PlaylistManager.class);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio230288_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio230288_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistStatus getManagerStatus() {
		return Audio230288_PlaylistManager.getStatus(this);
	}

	@Override
	StreamMetadataTask.TrackCallback streamCallback(AudioItem item) {
		return new Audio230288TrackCallback(this, item);
	}

	@Override
	TrackInfoCallback tagsCallback(AudioItem item) {
		return new Audio230288TrackInfoCallback(this, item);
	}

	@Override
	Runnable noInfo(AudioItem item) {
		return new Audio230288ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable failure() {
		return new Audio230288TrackInfoErrorRunnable(this);
	}
}
