/*
 * Persists the in-memory AudioCacheMap registered under a file name to the app's private storage.
 * The service runs in the foreground with a sync notification while it works and uses the static
 * write helper it shares with AudioCacheUpdater. It reports the outcome by a local broadcast
 * carrying the file name. A destroy before writing leaves the file untouched and reports
 * CANCELLED.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
    Writes the map kept in memory for FILENAME (getCacheMap) to that private file and broadcasts
    SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    // set when the service is destroyed before it writes
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // the notification of the foreground state, on the channel AudioCacheService creates
    static Notification getNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so every start must be followed by startForeground
        startForeground(R.id.audio_cache_saver_notification, getNotification(this));
        // super.onStartCommand queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    // writes cacheMap to the private file filename
    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE truncates any existing file before writing.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            cacheMap.write(out);
        } finally {
            // close flushes the buffered bytes, and it runs even when write throws.
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILENAME");
        // The result stays CANCELLED when the destroy flag is already set, and nothing is written.
        String result = "CANCELLED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                // A missing map is treated like any other failure, so it is reported as ERROR and
                // nothing is written.
                throw new IOException("No cache map for " + filename);
            }
            if (!cancelled) {
                write(this, filename, cacheMap);
                result = "SAVED";
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
