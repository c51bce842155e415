package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230336$17 implements TrackInfoCallback {
	final Audio230336 outer;
	final AudioItem item;
	
	Audio230336$17(Audio230336 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio230336.access$5100(outer);
		outer.infoItemTitle = item.title;
		// A null result clears title, artist and album to empty strings, so the dialog shows no
		// values from an earlier item.
		if (trackInfo != null) {
			outer.infoTitle = trackInfo.title;
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
		} else {
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
		}
		outer.infoComment = "";
		outer.infoItemFile = item.file;
		Audio230336.access$4900(outer);
		outer.infoDialogRequested = true;
		Audio230336.access$5300(outer);
		outer.showDialog(2);
	}
}
