package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.widget.Toast;

/**
 * Ends a failed track info request by dropping the progress dialog and showing a long toast with
 * the unable_to_get_track_info text.
 */
final class Audio445017_TrackInfoError implements Runnable {
  final Audio445017 owner;

  Audio445017_TrackInfoError(Audio445017 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // The progress dialog is dismissed before the toast appears.
    owner.removeDialog(Audio445017.DIALOG_PROGRESS);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
