/*
 * Holds an artist, album and year as plain text fields.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

final class TrackInfo {
	String artist, album, year;
}
