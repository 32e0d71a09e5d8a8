/*
 * Needs no network or input: params are ignored, and the callback receives an empty TrackResult
 * through BackgroundTask's onPostExecute.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

// A file or remote track has no server status, so the result is always empty.
final class RingtoneLoadTask extends BackgroundTask<String> {

	RingtoneLoadTask(TrackInfoCallbackHandler callback) {
		super(callback);
	}

	@Override
	protected TrackResult doInBackground(String... params) {
		return TrackResult.empty();
	}
}
