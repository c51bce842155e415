package com.torlavo.kpopringtones.notificationskpopmobile;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups that a screen starts from its progress dialog: the tags of an
 * asset ({@link AssetInfoTask}) or of a file or URL ({@link FileInfoTask}), or a live stream's
 * status page ({@link StreamMetadataTask}). The lookup runs on a worker thread; its result or its
 * error reaches the listener on the main thread. A cancelled task reports nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo2> {

	interface Listener {
		void onTrackInfo(TrackInfo2 info);

		/**
		 * @param item the source that was looked up; a listener without this method ends a failed
		 *            lookup as one that found nothing
		 */
		default void onTrackInfoError(String item, Exception e) {
			onTrackInfo(null);
		}
	}

	private final Listener listener;
	private String item;
	private Exception error;

	TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	/** Looks up the info of one source, on the worker thread. */
	abstract TrackInfo2 getTrackInfo(Params source) throws Exception;

	@Override
	@SafeVarargs
	protected final TrackInfo2 doInBackground(Params... params) {
		item = String.valueOf(params[0]);
		try {
			return getTrackInfo(params[0]);
		} catch (Exception e) {
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo2 info) {
		if (error != null)
			listener.onTrackInfoError(item, error);
		else
			listener.onTrackInfo(info);
	}

	/**
	 * The song title ("artist - title", or whichever of the two is tagged) and the bitrate of the
	 * source set on the retriever, with its title, artist, album and year tags; empty info when
	 * neither name is tagged.
	 */
	static TrackInfo2 readTags(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		String songTitle = artist != null && title != null ? artist + " - " + title : artist != null ? artist : title;
		if (songTitle == null)
			return TrackInfo2.empty();
		TrackInfo2 info = new TrackInfo2(0, 0, 0, 0, 0, bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0, songTitle);
		info.title = title;
		info.artist = artist;
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}
}
