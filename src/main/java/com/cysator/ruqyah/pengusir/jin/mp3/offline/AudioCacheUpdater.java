/*
 * Records one completed download in a cache file. It uses the live map from AudioCacheService when
 * one is registered for the file; otherwise it loads the file with AudioCacheLoader.read or starts
 * empty. It then sets the key's path, stored flag and DOWNLOADED status and writes the map with
 * AudioCacheSaver.write. The outcome goes out as a local broadcast that repeats all of the start
 * intent's extras. Like the saver, it runs in the foreground while queued work remains.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/*
    Records a finished download (KEY stored at PATH) in the cache file AUDIO_CACHE_FILENAME when
    that is not the service's current file, and broadcasts SAVED, CANCELLED or ERROR with the
    extras it was started with (KEY, PATH and the autoplay extras).
 */
public class AudioCacheUpdater extends IntentService {

    // set when the service is destroyed before it writes
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so every start must be followed by startForeground
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and sends no broadcast.
        if (!"com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.KEY");
        String result = "CANCELLED";
        try {
            // the map in memory is the latest; otherwise the file (a missing file is a new map)
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // setPath deletes this key's previous file if it differs. When the map is the live
            // one, these changes apply to it directly.
            cacheMap.setPath(key, intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.PATH"));
            cacheMap.setStored(key, true);
            // On the live map, statusListener is notified here, before the file is saved.
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            // A cancel at this point keeps the in-memory changes and skips only the file write.
            if (!cancelled) {
                AudioCacheSaver.write(this, filename, cacheMap);
                result = "SAVED";
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the start intent, so receivers get KEY, PATH and the
        // file name back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
