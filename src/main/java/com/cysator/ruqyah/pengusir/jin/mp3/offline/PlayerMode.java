/*
 * STREAM is the only mode and the one PodcastPreferences always returns.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

public enum PlayerMode {
    STREAM
}
