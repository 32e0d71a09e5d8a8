package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.widget.Toast;

final class Audio445017$19 implements Runnable {
  final Audio445017 owner;

  Audio445017$19(Audio445017 audio445017) {
    owner = audio445017;
  }

  @Override
  public final void run() {
    // Dialog 3 is dismissed before the toast appears; a duration of 1 is Toast.LENGTH_LONG.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
