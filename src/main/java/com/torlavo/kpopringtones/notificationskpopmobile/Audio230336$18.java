package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230336$18 implements Runnable
{
  final Audio230336 outer;
  final AudioItem item;
  
  Audio230336$18(Audio230336 outer, AudioItem item)
  {
	this.outer = outer;
	this.item = item;
  }
  
  @Override
  public final void run()
  {
	outer.removeDialog(3);
	Audio230336.access$5100(outer);
	Audio230336.access$5300(outer);
	outer.infoItemTitle = item.title;
    // Sets the same fields as the track-info callback, but with every tag empty; only the item's
    // title and file are filled.
    outer.infoTitle = "";
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoComment = "";
    outer.infoItemFile = item.file;
    Audio230336.access$4900(outer);
    outer.infoDialogRequested = true;
    outer.showDialog(2);
  }
}
