/*
 * An immutable snapshot of a stream's title and server counters. A null title becomes empty, so
 * getStreamTitle never returns null.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

// A live stream's server status; empty() stands for "nothing known".
final class TrackResult {
	/**
	 * One shared instance serves every empty() call, so callers may compare results to it by
	 * reference.
	 */
	private static final TrackResult EMPTY = new TrackResult("", 0, 0, 0, 0, 0, 0);

	private final String streamTitle;
	final int serverStatus, currentListeners, totalListeners, peakListeners, maxListeners, bitrate;

	TrackResult(String streamTitle, int serverStatus, int currentListeners, int totalListeners,
			int peakListeners, int maxListeners, int bitrate) {
		this.streamTitle = streamTitle != null ? streamTitle : "";
		this.serverStatus = serverStatus;
		this.currentListeners = currentListeners;
		this.totalListeners = totalListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
	}

	static TrackResult empty() {
		return EMPTY;
	}

	String getStreamTitle() {
		return streamTitle;
	}
}
