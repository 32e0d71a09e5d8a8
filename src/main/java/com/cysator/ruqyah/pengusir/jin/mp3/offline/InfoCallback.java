/*
 * Callback through which a TrackInfo object is passed to its listener.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

interface InfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
