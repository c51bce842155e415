/*
 * Binds a PlaylistScreen to one tone set: the constructor hands over its title, row layout and
 * resource arrays, playlist get, set and status go through Audio230295_PlaylistManager, and four
 * factory methods create track info handlers bound to this screen.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Bundled tones, a remote tone and a live radio stream, through Audio230295_PlaylistManager. Its
 * track info comes from ShowTrackInfoCallback, DialogTrackInfoCallback, ShowTrackInfoRunnable and
 * TrackInfoErrorRunnable.
 */
public class Audio230295 extends PlaylistScreen {
	public Audio230295() {
		super(R.string.Audio230295_activity_title, R.layout.audio_list_row_audio230295, R.array.Audio230295_track_files,
				R.array.Audio230295_track_titles, R.array.Audio230295_track_descriptions, R.array.Audio230295_track_types,
				Audio230295_PlaylistManager.class);
	}

	@Override
	Playlist getManagerPlaylist() {
		return Audio230295_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setManagerPlaylist(Playlist playlist) {
		Audio230295_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	PlaylistStatus getManagerStatus() {
		return Audio230295_PlaylistManager.readStatus(this);
	}

	/**
	 * Each call builds a new handler holding this screen and the item it was made for.
	 */
	@Override
	StreamMetadataTask.TrackCallback streamCallback(AudioItem item) {
		return new ShowTrackInfoCallback(this, item);
	}

	@Override
	TrackInfoCallback tagsCallback(AudioItem item) {
		return new DialogTrackInfoCallback(this, item);
	}

	@Override
	Runnable noInfo(AudioItem item) {
		return new ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable failure() {
		return new TrackInfoErrorRunnable(this);
	}
}
