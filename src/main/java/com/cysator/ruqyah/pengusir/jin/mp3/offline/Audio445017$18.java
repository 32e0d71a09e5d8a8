package com.cysator.ruqyah.pengusir.jin.mp3.offline;

final class Audio445017$18 implements Runnable {
  final Audio445017 owner;
  final AudioItem item;
  Audio445017$18(Audio445017 audio445017, AudioItem audioitem) {
    owner = audio445017;
    item = audioitem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio445017.access$5300(owner);
    Audio445017.access$5500(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio445017.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
