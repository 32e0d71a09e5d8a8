/*
 * A new entry has status NONE, is not pinned, and has an empty path and value 0. empty() returns a
 * new object each call, so entries share no state.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

/*
    One entry of an AudioCacheMap: the item's status, whether its file is stored (pinned), the
    path of that file and a value (the playback position).
 */
public class CacheItem {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public Status status = Status.NONE;
    public boolean pinned;
    public String path = "";
    public int value;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
