/*
 * Base of the track-info tasks: subclasses build a TrackResult in doInBackground, and
 * onPostExecute hands it to the callback given at construction.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.os.AsyncTask;

// Reports its result on the main thread. A cancelled task reports nothing.
abstract class BackgroundTask<Params> extends AsyncTask<Params, Void, TrackResult> {
	final TrackCallbacks.TrackCallback callback;

	BackgroundTask(TrackCallbacks.TrackCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(TrackResult result) {
		callback.onTrackResult(result);
	}
}
