/*
 * Chooses the player mode; the context is ignored and the answer is always STREAM.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.content.Context;

public class PodcastPreferences {
    // Only streaming playback exists, so there is no setting to read.
    public static PlayerMode getPlayerMode(Context context) {
        return PlayerMode.STREAM;
    }
}
