/*
 * Declares the callback a track lookup reports through: its parsed result and its raw response.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

interface TrackCallbacks {
	// Both are called on the main thread; onResponse, when it comes, before onTrackResult.
	interface TrackCallback {
		void onTrackResult(TrackResult result);
		void onResponse(String content, int responseCode);
	}
}
