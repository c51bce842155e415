package com.torlavo.kpopringtones.notificationskpopmobile;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset: a file path or an http(s) URL.
 */
class FileInfoTask extends TrackInfoTask<String> {

	FileInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	TrackInfo2 getTrackInfo(String uri) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uri, new HashMap<String, String>());
			return readTags(retriever);
		} finally {
			retriever.release();
		}
	}
}
