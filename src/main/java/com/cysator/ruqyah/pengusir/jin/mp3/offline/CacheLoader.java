/*
 * Declares StatusListener, which receives an item's key with its new CacheItem.Status.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

public interface CacheLoader {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
