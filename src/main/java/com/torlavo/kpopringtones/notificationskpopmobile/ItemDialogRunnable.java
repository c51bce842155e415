package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Replaces dialog 3 with dialog 2, with only the item's title and URL filled in. This matches
 * ItemTrackInfoCallback when its info is null.
 */
final class ItemDialogRunnable implements Runnable {
    final Audio230357 owner; /* synthetic access */
    final AudioItem item; /* synthetic access */


    ItemDialogRunnable(Audio230357 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio230357.access$5100(owner);
        Audio230357.access$5300(owner);
        owner.dialogTitle = item.title;
        owner.dialogArtist = "";
        owner.dialogAlbum = "";
        owner.dialogGenre = "";
        owner.dialogComment = "";
        owner.dialogUrl = item.url;
        Audio230357.access$4900(owner);
        owner.confirmPending = true;
        owner.showDialog(2);
    }
}
