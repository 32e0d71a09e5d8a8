/*
 * Loads a saved cache file into memory on the IntentService worker thread. read deserializes the
 * private file into a fresh AudioCacheMap, and onHandleIntent registers that map with
 * AudioCacheService under the file name unless the service was destroyed meanwhile. Every request
 * ends with exactly one local broadcast whose action ends in the outcome. The broadcast carries
 * the file name and the merge flag back unchanged for the receiver to act on. AudioCacheUpdater
 * reuses read.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/*
    Reads a private cache file into a map kept in memory under the file name (putCacheMap) and
    broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    // set when the service is destroyed while still loading
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // The flag is volatile because onDestroy runs on the main thread while onHandleIntent
        // reads it on the worker thread.
        cancelled = true;
        super.onDestroy();
    }

    // reads the private file filename into a new map
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The map has no delete listener, so deletions that setPath starts on it are not reported.
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            cacheMap.read(in);
        } finally {
            // Closing the outer stream also closes the file stream, and it happens even when read
            // throws.
            in.close();
        }
        return cacheMap;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILENAME");
        final boolean merge = intent.getBooleanExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            AudioCacheMap cacheMap = read(this, filename);
            // The flag is checked only after the whole file is read, so a cancel during the read
            // still discards the map instead of registering it.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // For example, LOADED gives an action ending in ".broadcast.LOADED". Receiver filters must
        // include CATEGORY_DEFAULT to match.
        Intent broadcast = new Intent("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILENAME", filename);
        broadcast.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
