package com.cysator.ruqyah.pengusir.jin.mp3.offline;

/**
 * Passes a TrackResult, together with the item captured at construction, to owner.showTrackInfo. A
 * raw response is stored in owner.lastHtml only for codes -3 and -1.
 */
final class Audio445017_TrackResultCallback implements TrackCallbacks.TrackCallback {
  final Audio445017 owner;
  final AudioItem item;
  Audio445017_TrackResultCallback(Audio445017 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }


  @Override
  public final void onTrackResult(TrackResult result) {
    // The captured item ties the result to the track it was requested for.
    owner.showTrackInfo(item, result);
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
