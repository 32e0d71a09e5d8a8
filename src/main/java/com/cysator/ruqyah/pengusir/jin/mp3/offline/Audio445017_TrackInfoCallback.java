package com.cysator.ruqyah.pengusir.jin.mp3.offline;

/**
 * Receives fetched metadata for an item, fills the owner's track info fields and shows the track
 * info dialog. Title and description always come from the item; only artist, album and year come
 * from the TrackInfo.
 */
final class Audio445017_TrackInfoCallback implements InfoCallback {
  final Audio445017 owner;
  final AudioItem item;
  Audio445017_TrackInfoCallback(Audio445017 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    // The progress dialog is removed before the track info dialog is shown with the fields
    // gathered below.
    owner.removeDialog(Audio445017.DIALOG_PROGRESS);
    Audio445017.clearPendingTrackInfo(owner);
    owner.trackInfoTitle = item.title;
    // A null info still shows the dialog, with artist, album and year set to empty strings.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The shoutcast field is always cleared, whatever the fetched info holds.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio445017.resetTrackInfoScroll(owner);
    owner.showingTrackInfo = true;
    // The older dialog is removed only after the fields are set and right before showDialog, so
    // the dialog is created anew from the new values.
    Audio445017.removeTrackInfoDialog(owner);
    owner.showDialog(Audio445017.DIALOG_TRACK_INFO);
  }
}
