package com.torlavo.kpopringtones.notificationskpopmobile;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset, opened by the screen as an AssetFileDescriptor.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	AssetInfoTask(Listener listener) {
		super(listener);
	}

	@Override
	TrackInfo2 getTrackInfo(AssetFileDescriptor afd) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} finally {
			retriever.release();
			afd.close();
		}
	}
}
