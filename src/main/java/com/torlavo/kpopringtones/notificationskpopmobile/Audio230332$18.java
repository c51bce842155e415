package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230332$18 implements Runnable {
	final Audio230332 outer;
	final AudioItem item;
	
	Audio230332$18(final Audio230332 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio230332.access$5100(outer);
		Audio230332.access$5300(outer);
		// The remaining fields are cleared so nothing from an earlier item is shown.
		outer.detailTitle = item.title;
		outer.detailArtist = "";
		outer.detailAlbum = "";
		outer.detailGenre = "";
		outer.detailComment = "";
		outer.detailLocation = item.location;
		Audio230332.access$4900(outer);
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
