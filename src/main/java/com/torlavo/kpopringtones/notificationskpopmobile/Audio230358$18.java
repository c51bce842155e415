package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows the track info dialog without metadata.
 */
final class Audio230358$18 implements Runnable {

    /**
     * Same dialog as with loaded info, but artist, album, year and shoutcast are always empty.
     * Only the item's title and description are shown.
     */
    @Override
    public final void run() {

        outer.removeDialog(3);
        Audio230358.access$5100(outer);

        Audio230358.access$5300(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio230358.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);

    }
    final Audio230358 outer;
    final AudioItem item;

    Audio230358$18(final Audio230358 audio230358,
            final AudioItem audioItem) {
        outer = audio230358;
        item = audioItem;
    }
}
