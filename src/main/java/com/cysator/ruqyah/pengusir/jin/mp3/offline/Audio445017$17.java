package com.cysator.ruqyah.pengusir.jin.mp3.offline;

final class Audio445017$17 implements InfoCallback {
  final Audio445017 owner;
  final AudioItem item;
  Audio445017$17(Audio445017 audio445017, AudioItem audioitem) {
    owner = audio445017;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    // Dialog 3 is removed before dialog 2 is shown with the fields gathered below.
    owner.removeDialog(3);
    Audio445017.access$5300(owner);
    owner.trackInfoTitle = item.title;
    // A null trackinfo still shows the dialog, with artist, album and year set to empty strings.
    if (trackinfo != null) {
      owner.trackInfoArtist = trackinfo.artist;
      owner.trackInfoAlbum = trackinfo.album;
      owner.trackInfoYear = trackinfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio445017.access$5100(owner);
    owner.showingTrackInfo = true;
    Audio445017.access$5500(owner);
    owner.showDialog(2);
  }
}
