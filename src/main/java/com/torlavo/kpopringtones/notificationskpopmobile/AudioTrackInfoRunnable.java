package com.torlavo.kpopringtones.notificationskpopmobile;

final class AudioTrackInfoRunnable implements Runnable {

    final Audio230337 owner;
    final AudioItem item;

    AudioTrackInfoRunnable(Audio230337 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This shows dialog 2 with only the track uri and title. Artist, album, year and shoutcast
        // text are left empty.
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoDescription = item.uri;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoTitle = item.title;
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
