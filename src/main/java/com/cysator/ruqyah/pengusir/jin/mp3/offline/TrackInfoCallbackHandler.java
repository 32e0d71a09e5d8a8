/*
 * Adapts the track callback so that a subclass only reacts to a result, which is stored before
 * onTrackSelected runs; raw responses are ignored.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

// Keeps the result, so onTrackSelected reads it through getResult().
abstract class TrackInfoCallbackHandler implements TrackCallbacks.TrackCallback {
	private TrackResult result;

	abstract void onTrackSelected();

	TrackResult getResult() {
		return result;
	}

	@Override
	public void onTrackResult(TrackResult result) {
		this.result = result;
		onTrackSelected();
	}

	@Override
	public void onResponse(String content, int responseCode) {
	}
}
