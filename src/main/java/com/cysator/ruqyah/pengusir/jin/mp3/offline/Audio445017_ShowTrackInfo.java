package com.cysator.ruqyah.pengusir.jin.mp3.offline;

/**
 * Shows the track info dialog for an item using only its title and description. Before that, it
 * removes the progress dialog and any pending request or older info dialog from the owner.
 */
final class Audio445017_ShowTrackInfo implements Runnable {
  final Audio445017 owner;
  final AudioItem item;
  Audio445017_ShowTrackInfo(Audio445017 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(Audio445017.DIALOG_PROGRESS);
    Audio445017.clearPendingTrackInfo(owner);
    Audio445017.removeTrackInfoDialog(owner);
    // Artist, album, year and the shoutcast field are blanked, so nothing from a previously shown
    // track carries over.
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio445017.resetTrackInfoScroll(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(Audio445017.DIALOG_TRACK_INFO);
  }
}
