package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230353$17
    implements TrackInfoCallback
{
    final AudioItem item;
    final Audio230353 audio;
    Audio230353$17(Audio230353 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        // The progress dialog 3 is removed before the info dialog 2 is shown.
        audio.removeDialog(3);
        Audio230353.access$5100(audio);
        audio.trackInfoTitle = item.title;
        // Null info falls back to empty fields, so the dialog shows only the title and
        // description.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This path never has shoutcast text.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio230353.access$4900(audio);
        audio.showingTrackInfo = true;
        Audio230353.access$5300(audio);
        audio.showDialog(2);
    }
}
