package com.cysator.ruqyah.pengusir.jin.mp3.offline;

final class Audio445017$16 implements TrackCallbacks.TrackCallback {
  final Audio445017 owner;
  final AudioItem item;
  Audio445017$16(Audio445017 audio445017, AudioItem audioitem) {
    owner = audio445017;
    item = audioitem;
  }


  @Override
  public final void onTrackResult(TrackResult trackresult) {
    Audio445017.access$3300(owner, item, trackresult);
  }

  @Override
  public final void onResponse(String content, int responseCode) {
    switch (responseCode) {
    default:
      break;

    // Only response codes -3 and -1 keep the returned content in owner.lastHtml; every other code
    // is ignored.
    case -3:
    case -1:
      owner.lastHtml = content;
      break;
    }
  }
}
