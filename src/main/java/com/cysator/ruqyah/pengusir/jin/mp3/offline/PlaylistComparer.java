/*
 * Both null or the same reference give true. A null a with a non-null b gives false; otherwise
 * a.equals(b) decides.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

/**
 * Null-safe field comparison for playlists; lists compare element by element.
 */
public class PlaylistComparer {
    public static boolean isEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
