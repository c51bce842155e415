package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230332$17 implements TrackInfoCallback {

	final Audio230332 outer;
	final AudioItem item;

	Audio230332$17(final Audio230332 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio230332.access$5100(outer);
		outer.detailTitle = item.title;
		// With no track info, artist, album and genre are empty strings, never null.
		if (trackInfo != null) {
			outer.detailArtist = trackInfo.artist;
			outer.detailAlbum = trackInfo.album;
			outer.detailGenre = trackInfo.genre;
		} else {
			outer.detailArtist = "";
			outer.detailAlbum = "";
			outer.detailGenre = "";
		}
		outer.detailComment = "";
		outer.detailLocation = item.location;
		Audio230332.access$4900(outer);
		// Set before access$5300 and showDialog(2) run.
		outer.trackInfoLoaded = true;
		Audio230332.access$5300(outer);
		outer.showDialog(2);
	}
}
