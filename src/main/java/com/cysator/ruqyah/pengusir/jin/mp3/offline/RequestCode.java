/*
 * Counts up from 1 under a class lock, and the count restarts from 1 in every new process.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

// Request codes for PendingIntents; each call gives a new one, so intents are not merged.
public class RequestCode {

	private static int counter = 0;

	public static synchronized int next() {
		return ++counter;
	}
}
