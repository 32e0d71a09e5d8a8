/*
 * Keeps one AudioCacheMap as the current cache of per-item status, path and stored flag, and
 * persists or restores whole maps by file name through a static registry plus separate saver and
 * loader services. Commands arrive through onStartCommand or as direct calls on the bound
 * instance, and downloads are handed to a downloader service. That service's local broadcasts,
 * along with those from the saver, loader and updater, come back into the inner receivers, which
 * update the map and send AudioCache broadcasts of their own. lastChangeTime against lastSaveTime
 * decides whether a save is due, and savingFileName and loadingFileName stop a second save or load
 * of the same name from starting while one is in flight. pendingDownloads and activeDownloads keep
 * the service in the foreground until the count of started downloads falls back to zero. The
 * receivers are registered in onCreate, and results of saves, loads and downloads only reach this
 * class through them.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
    Manages the audio cache map and coordinates the AudioCacheUpdater, AudioCacheLoader,
    AudioCacheSaver and file download services. It registers broadcast receivers for these
    services and sends out its own broadcasts in reaction.
 */
public class AudioCacheService extends Service implements CacheLoader {

    // cache maps kept in memory by file name
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Creates the static ConcurrentHashMap lazily on first use, so every instance of the service
     * shares one registry and it outlives a destroyed service. A null cacheMap removes the entry
     * for that name instead of storing null, and a null or empty name does nothing at all.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if(filename!=null && filename.length()>0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }
            if(AudioCacheService.cacheMaps != null) {
                if (cacheMap != null) {
                    AudioCacheService.cacheMaps.put(filename, cacheMap);
                }
                else AudioCacheService.cacheMaps.remove(filename);
            }
        }
    }
    /**
     * Returns null for a null or empty name, and also before the first putCacheMap has created the
     * registry, so callers treat null as "no map in memory for this name".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if(filename!=null && filename.length()>0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Records the flag in the private preferences file "AudioCacheService" under the name with a
     * "notfound_" prefix, so "cache.dat" becomes the key "notfound_cache.dat"; apply writes it in
     * the background, and a null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename!=null && filename.length()>0) {
            final SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sharedPref!=null) {
                final SharedPreferences.Editor editor = sharedPref.edit();
                if(editor!=null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the same "notfound_" key that markNotFound writes, defaulting to false; nothing in
     * this class clears the flag, so once a name is marked it keeps reading as not found.
     */
    static boolean isNotFound(Context context, String filename) {
        final int len = filename.length();
        if(len>0) {
            final SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sharedPref!=null) {
                return sharedPref.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    // A cache file counts as loaded when its map is in memory or it is marked not found.
    static boolean isLoaded(AudioCacheService service, String filename) {
        // The service is used only as the Context for the preferences lookup.
        return getCacheMap(filename) != null || isNotFound(service, filename);
    }

    /**
     * Given to every map this service creates or adopts, so a map can report the outcome of
     * deleting an item's file: success sends DELETED with the key and path, failure sends ERROR
     * with a localized message built from the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener(){

        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if(deleted) {
                broadcastDeleted(key, path);
            }
            else {
                // show error message to user
                broadcastFileError(key,
                        getString(R.string.unable_to_delete_file, path)
                );
            }
        }
    };

    /**
     * The map all item getters and setters work on; the initializer only attaches the delete
     * callback, onCreate attaches the status listener, setCurrentFile and the loader receiver can
     * swap it, and onDestroy sets it to null, after which those methods fall back to their empty
     * results.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Empty until setCurrentFile runs; saves and loads given no name fall back to it, and each
     * download is tagged with it so later downloader events can be matched to the map that was
     * current.
     */
    String currentFileName = "";

    /**
     * Every status change moves lastChangeTime past lastSaveTime, which is what makes isChanged
     * true and lets saveIfChanged persist the map; the change is then broadcast and, when set,
     * passed to externalListener.
     */
    private CacheLoader.StatusListener statusListener = new CacheLoader.StatusListener(){
        @Override
        public void onStatusChanged(String key, CacheItem.Status flag) {
            // record last change time
            lastChangeTime = System.currentTimeMillis();
            // broadcast change
            broadcastStatusChange(key, flag);
            // mirror broadcast as callback as well
            if(externalListener!=null) {
                externalListener.onStatusChanged(key, flag);
            }
        }
    };

    /**
     * Optional callback that receives the same status changes as the STATUS_CHANGE broadcast;
     * while null only the broadcast is sent.
     */
    private CacheLoader.StatusListener externalListener;

    /**
     * Obtained in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them can be used before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Millisecond timestamps compared by isChanged; both start at zero, so a new instance counts
     * as unchanged until its first status change or load.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    // when the save in flight started; it becomes lastSaveTime once that save ends
    private long savingStartTime;
    /**
     * Name of the save in flight, or empty when none is; startSave skips a save of the same name
     * while it is set, and the saver receiver only acts on events whose FILENAME equals it.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFileName;
    /**
     * Name of the load in flight, or empty; loadCache skips a repeat of the same name, and the
     * loader receiver clears it when that load ends.
     */
    private String loadingFileName;
    /**
     * A load waiting for the current save to finish; each saver outcome starts it and resets it to
     * empty, and loadCache also resets it when it starts that same name directly.
     */
    private String pendingLoadFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver;


    /**
     * Returns a new ServiceBinder built on this instance, through which bound clients reach the
     * public item methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Keys of downloads this service is waiting on. It is null rather than empty: addPending
     * creates it and every end handler sets it back to null when the last key is removed, so each
     * check has to test for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Used to post progress updates under the same id that download passes to startForeground, so
     * they replace the foreground notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and reused, so each progress update only changes the text and progress bar; the
     * channel id "audio_cache" is the one onCreate creates on Android O and later, and
     * setOnlyAlertOnce keeps repeated updates quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }
    /**
     * Number of downloads started by download() that have not yet ended. Each end event lowers it,
     * and on reaching zero or below it is clamped to zero, a save runs if the map changed, and the
     * foreground notification is removed.
     */
    private int activeDownloads;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later a notification needs an existing channel, so this must run before
        // download calls startForeground with the builder's "audio_cache" channel.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer already made a map, so a new one is only created if the field
        // holds null or the shared EMPTY map; the status listener is attached in every case
        // because the initializer only passes the delete callback.
        if(cacheMap==null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusListener;
        // register broadcast receiver for file downloading
        if(downloaderReceiver==null) {
            // Downloader events for any item come in here; FileDownloaderReceiver then decides by
            // cache file name and key whether they belong to the current map.
            IntentFilter intentFilter = new IntentFilter("com.cysator.ruqyah.pengusir.jin.mp3.offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver!=null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        // register broadcast receiver for file saving
        if(saverReceiver==null) {
            // Saver outcomes clear savingFileName and may start a queued load, so saves and loads
            // for a name cannot overlap.
            IntentFilter intentFilter = new IntentFilter("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver!=null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts idle, so the first startSave for any name goes ahead.
                savingFileName = "";
            }
        }
        // register broadcast receiver for file loading
        if(loaderReceiver==null) {
            // Loader results, including the MERGE_AND_DELETE variant that folds another cache file
            // into the current map.
            IntentFilter intentFilter = new IntentFilter("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver!=null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        // register broadcast receiver for updating
        if(updaterReceiver==null) {
            // Updater outcomes end downloads whose results were written into a map other than the
            // current one.
            IntentFilter intentFilter = new IntentFilter("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver!=null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no late broadcast reaches a map that is being released.
     * saveIfChanged then starts the saver if the map changed; startSave has already put the map
     * into the static registry under currentFileName, so it is still reachable by name after this
     * field is cleared. With an empty currentFileName no save starts.
     */
    @Override
    public void onDestroy() {


        // unregister broadcast receiver for file downloading
        if(downloaderReceiver!=null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // unregister broadcast receiver for file saving
        if(saverReceiver!=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        // unregister broadcast receiver for file loading
        if(loaderReceiver!=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // unregister broadcast receiver for updating
        if(updaterReceiver!=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save cache if changed
        saveIfChanged();

        // Detaches both listeners, because the map may stay in the static registry and must not
        // call back into this destroyed instance.
        if(cacheMap!=null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do no work but still start the service.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start requests are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String intentAction = intent.getAction();

        if(intentAction.equals("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.action.START")) {
            // nothing to do
        }

        else if(intentAction.equals("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName; if both are empty the
            // name stays empty and startSave ignores the request.
            if((filename == null || filename.length()==0) && currentFileName!=null && currentFileName.length()>0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED true the save is skipped unless a change came after the last
            // save began, for example a change at 1500 after a save that began at 2000 is skipped.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || isChanged()) {
                save(filename);
            }
        }

        else if(intentAction.equals("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.action.LOAD_CACHE")) {
            // filename of the data to load
            String filename = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILENAME");
            // Same fallback as SAVE_CACHE; loadCache then ignores an empty name or a name that is
            // already loading.
            if((filename == null || filename.length()==0) && currentFileName!=null && currentFileName.length()>0) {
                filename = currentFileName;
            }
            loadCache(filename);
        }

        else if(intentAction.equals("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }

        else if(intentAction.equals("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra becomes ignoreAlreadyInCache, so true forces a new download even
            // when a stored file exists.
            download(
                intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI"),
                intent.getBooleanExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.AUTOPLAY", false),
                (PendingIntent)intent.getParcelableExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.AUTOPLAY_INTENT")
            );
        }

        else if(intentAction.equals("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.action.DELETE")) {
            // The item key comes in FROM_URI; the outcome of the deletion is reported by
            // broadcast, not by the ignored return value.
            deleteItem(intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Strictly greater, so a change in the same millisecond as the recorded save start counts as
     * saved.
     */
    private boolean isChanged() {
        return lastChangeTime>lastSaveTime;
    }

    /**
     * Always saves under currentFileName, so when no file has been set yet it does nothing.
     */
    private void saveIfChanged() {
        boolean changed = isChanged();
        if(changed) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * With no map in the registry for the name, a fresh map is created, registered and a load from
     * storage is started; mergeOldData is then not used and the old map is dropped. When the
     * loader's LOADED arrives, the receiver calls this again with mergeOldData true, and if the
     * registry entry is by then a different map, the items gathered meanwhile are merged into it.
     */
    void setCurrentFile(String filename, boolean mergeOldData) {
        AudioCacheMap existing = getCacheMap(filename);
        if(existing==null) {
            // create a cache map for new data
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusListener;
            // save reference in memory for later retrieval
            putCacheMap(filename, cacheMap);
            // load cache from storage
            loadCache(filename);
        }
        else {
            // use the existing map already in memory
            existing.deleteListener = deleteCallback;
            existing.statusListener = statusListener;
            // possibly merge and discard the old cache map
            if(mergeOldData && cacheMap!=null && existing!=cacheMap) {
                // The current map's items go into the adopted map, not the other way round, and
                // then the current map is let go.
                existing.merge(cacheMap);
            }
            cacheMap = existing;
        }
        // Set in both branches, so the new name is current even while its load from storage is
        // still running.
        currentFileName = filename;
    }

    /**
     * Saves the current map under any given name, not only currentFileName.
     */
    void save(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Needs a non-empty name, a map and no save of the same name in flight. savingFileName holds
     * one name only, so starting a save of another name replaces it, and the saver receiver then
     * acts only on that later save's events.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {

        if(filename!=null && filename.length()>0 && cacheMap!=null && !filename.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // save reference in memory for later retrieval
            putCacheMap(filename, cacheMap);
            // put filename into intent
            saverIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILENAME", filename);
            // start service
            savingFileName = filename;
            // Taken before the saver starts, so any change made while it runs has a later time and
            // keeps isChanged true once this becomes lastSaveTime.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);

        }
    }

    /**
     * ArraySet suits the few keys expected; adding a key already present leaves it unchanged, so
     * repeated DOWNLOADING events do not grow the set.
     */
    private void addPending(String key) {
        if(pendingDownloads==null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * One load per name at a time; starting another name replaces loadingFileName, and the loader
     * is started as a plain service rather than a foreground one.
     */
    void loadCache(String filename) {
        if(filename!=null && filename.length()>0 && !filename.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            // put filename into intent
            loaderIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILENAME", filename);
            // start service
            loadingFileName = filename;
            startService(loaderIntent);
            // If this name was the load queued behind a save, it has now started, so the queue is
            // cleared to keep the saver receiver from starting it again.
            if(filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Like the other item setters, a no-op once onDestroy has set cacheMap to null; a status
     * change reaches statusListener and marks the cache changed.
     */
    public void setItemStatus(String key, CacheItem.Status flag) {
        if(cacheMap!=null) {
            cacheMap.setStatus(key, flag);
        }
    }

    /**
     * Stores an int value on the item with that key in the current map.
     */
    public void setItemValue(String key, int value) {
        if(cacheMap!=null) {
            cacheMap.setValue(key, value);
        }
    }

    /**
     * Sets the item's stored flag, the same flag download checks before skipping a download and
     * deleteItem needs before it deletes.
     */
    public void setItemFlag(String key, boolean flagged) {
        if(cacheMap!=null) {
            cacheMap.setStored(key, flagged);
        }
    }

    /**
     * Plain download: no forced re-download, no autoplay and no autoplay intent.
     */
    public boolean downloadItem(String filePath) {
        return download(filePath, false, false, null);
    }

    /**
     * Returns true once the item is stored and storage is writable, even though the file is
     * deleted in the background and may still fail; that outcome arrives as DELETED or ERROR. A
     * file already gone only has its flag and status reset, with no broadcast, and an empty path
     * returns true with nothing changed.
     */
    public boolean deleteItem(String from) {
        if(cacheMap !=null && from!=null && from.length()>0 && ExternalStorage.isWritable() && cacheMap.isStored(from)) {
            final String path = cacheMap.getPath(from);
            final String key = from;
            // the map the item belongs to, even if the service switches or drops its map first
            final AudioCacheMap itemMap = cacheMap;
            if(path!=null && path.length()>0) {
                final boolean fileExists = new File(path).exists();
                if(fileExists) {
                    // will remove from map and broadcast result when the deletion completes
                    AsyncFileDeleter asyncFileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.Callback() {
                        // Runs after the background deletion ends and updates itemMap, the map
                        // captured above, rather than whatever cacheMap holds by then.
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                // remove storage flag and reset status
                                itemMap.setStored(key, false);
                                itemMap.setStatus(key, CacheItem.Status.READY);
                                // broadcast deletion
                                broadcastDeleted(key, path);
                            } else {
                                // show error message to user
                                broadcastFileError(key,
                                        getString(R.string.unable_to_delete_file, path)
                                );
                            }
                        }
                    });
                    asyncFileDeleter.execute(path);
                }
                else {
                    // remove storage flag and reset status
                    cacheMap.setStored(key, false);
                    // The file is already gone, so the item is marked not stored and READY at
                    // once.
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Without a map it returns CacheItem.empty() rather than null.
     */
    public CacheItem getItem(String key) {
        if(cacheMap !=null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Asks the current map whether it knows the key, and is false once onDestroy has cleared the
     * map.
     */
    public boolean isLoaded(String key) {
        if(cacheMap !=null) {
            return cacheMap.isLoaded(key);
        }
        return false;
    }

    /**
     * True only while the current map flags the key as stored; the file itself is not checked
     * here.
     */
    public boolean isStored(String key) {
        if(cacheMap !=null) {
            return cacheMap.isStored(key);
        }
        return false;
    }

    /**
     * Empty string, not null, when there is no map.
     */
    public String getFilePath(String key) {
        if(cacheMap !=null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * A key already pending returns true at once, without touching activeDownloads or the
     * notification. Only a download that really starts counts one active download and brings the
     * service to the foreground.
     */
    public boolean download(String from, boolean ignoreAlreadyInCache, boolean autoplayOnSave, PendingIntent autoplayIntent) {
        // A download for this key is already running, so no second one starts.
        if(isPending(from)) {
            return true;
        }
        // Without a map or a key it falls through and returns false with nothing started.
        if(cacheMap!=null && from!=null && from.length()>0) {
            // if the item is supposedly already available in cache
            if(!ignoreAlreadyInCache && cacheMap.isStored(from)) {
                // check if the file actually exists
                final String outputPath = cacheMap.getPath(from);
                // The stored flag is checked against the disk; a flagged item whose file is gone
                // falls through to a fresh download.
                boolean fileExists = new File(outputPath).exists();
                if(fileExists) {
                    // a readied item exists, so don't download
                    cacheMap.setStatus(from, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI", from);
                    intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TO_PATH", outputPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // Without writable storage it returns false and the item's status is left as it was.
            if(ExternalStorage.isWritable()) {
                // make sure directories exist
                cacheMap.setStatus(from, CacheItem.Status.QUEUED);
                // Directories are created on every call; mkdirs simply returns false when they
                // already exist.
                new File(cacheMap.getDirectory()).mkdirs();
                // assign the download path
                final String downloadTempFilePath = cacheMap.generatePath(from);
                cacheMap.setPath(from, downloadTempFilePath);
                // download to the item's path
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI", from);
                downloaderIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TO_PATH", cacheMap.getPath(from));
                downloaderIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.AUTOPLAY", autoplayOnSave);
                // Tagging with the cache file name lets FileDownloaderReceiver tell later whether
                // the map it should update is still the current one.
                downloaderIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent!=null) {
                    downloaderIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite, whatever the caller passed as
                // ignoreAlreadyInCache.
                downloaderIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.OVERWRITE", false);
                ArrayList<String> invalidMimeTypes = new ArrayList<>();
                invalidMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
                // The notification starts with empty text; PROGRESS events then fill in the file
                // name and the progress bar.
                final Notification updateNotification = getNotificationBuilder().setContentText("")
                        .build();
                // The count rises before the service goes to the foreground, so it matches the end
                // events that will later lower it and stop the foreground.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, updateNotification);
                startService(downloaderIntent);
                addPending(from);
                return true;
            }
        }
        return false;
    }


    /**
     * False for a null key or when no download is pending.
     */
    boolean isPending(String key) {
        return pendingDownloads!=null && key!=null && pendingDownloads.contains(key);
    }

    /**
     * Handles the updater, which FileDownloaderReceiver starts when a download finished for a
     * cache file that is not current. Only keys still pending lower activeDownloads, but every
     * SAVED with a key is rebroadcast as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.KEY");
                if(from!=null && from.length()>0) {
                    String path = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.PATH");
                    final boolean autoplayOnSave = intent.getBooleanExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.AUTOPLAY", false);
                    if(autoplayOnSave) {
                        // Autoplay runs before the DOWNLOADED broadcast; a cancelled pending
                        // intent is ignored.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent!=null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Both branches broadcast the download; being pending only decides whether the
                    // active count is lowered.
                    final boolean wasRequested = isPending(from);
                    if(wasRequested) {
                        if(pendingDownloads!=null) {
                            pendingDownloads.remove(from);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, path);
                        // With two downloads active the first end takes the count from 2 to 1 and
                        // the service stays in the foreground; the second takes it to 0, saves if
                        // changed and removes the notification.
                        activeDownloads--;
                        if(activeDownloads<=0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(from, path);
                    }
                }
            }
            else if("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update broadcasts nothing; it only releases the pending key and the
                // active count.
                String from = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.KEY");
                if(from!=null && from.length()>0) {
                    final boolean wasRequested = isPending(from);
                    if(wasRequested) {
                        if(pendingDownloads!=null) {
                            pendingDownloads.remove(from);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads<=0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An update error is likewise silent and only releases the key and the count.
                String from = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.KEY");
                if(from!=null && from.length()>0) {
                    final boolean wasRequested = isPending(from);
                    if(wasRequested) {
                        if(pendingDownloads!=null) {
                            pendingDownloads.remove(from);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads<=0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * An event belongs to this service if its cache file name tag equals currentFileName now, or
     * if the current map already knows the key. Other events are ignored, except DOWNLOADED, which
     * is passed to the updater so the right map gets the result.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing, or when currentFileName has changed since the
            // download was started.
            boolean isOurFile = audioCacheFileName!=null && audioCacheFileName.equals(currentFileName);
            if("com.cysator.ruqyah.pengusir.jin.mp3.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI");
                if(from!=null && from.length()>0) {
                    // cacheMap.isLoaded is called directly here, so these handlers expect a map to
                    // be present.
                    if((isOurFile || cacheMap.isLoaded(from))) {
                        String to = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TO_PATH");
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                        // Downloads started from elsewhere are added to pending here without
                        // raising activeDownloads; the clamp at zero in the end handlers keeps the
                        // count from going negative for them.
                        addPending(from);
                        // we have marked the item as downloading
                        Intent aciIntent = new Intent();
                        aciIntent.setAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.broadcast.DOWNLOADING");
                        aciIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        aciIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI", from);
                        aciIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TO_PATH", to);
                        broadcastManager.sendBroadcast(aciIntent);
                    }
                }
            }
            if("com.cysator.ruqyah.pengusir.jin.mp3.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI");
                if (from!=null && from.length()>0) {
                    if ((isOurFile || cacheMap.isLoaded(from))) {
                        String to = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TO_PATH");
                        // mark in cache state that this item exists in storage
                        cacheMap.setStored(from, true);
                        // Marked stored before the status change, so listeners reacting to
                        // DOWNLOADED find the stored flag already set.
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);
                        final boolean autoplayOnSave = intent.getBooleanExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.AUTOPLAY", false);
                        if (autoplayOnSave) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // An event tagged with the current file counts as requested even if its
                        // key was never pending; the key is removed from pending either way.
                        final boolean wasRequested = (isOurFile || isPending(from));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Sent before the count drops, so listeners learn of the file before a
                        // possible save and the notification's removal.
                        broadcastDownloaded(from, to);
                        if (wasRequested) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // if we aren't downloading for the currentFileName/cacheMap
                    if(!isOurFile) {
                        // mark downloaded within appropriate map
                        String path = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TO_PATH");
                        // All three values are needed to update the other map; otherwise nothing
                        // more is done for this event.
                        if(audioCacheFileName!=null && !audioCacheFileName.isEmpty() && from!=null && !from.isEmpty() && path!=null && !path.isEmpty()) {
                            // Explicit intent for AudioCacheUpdater; when the current map also
                            // knows the key, both it and the tagged map receive the result.
                            Intent updaterIntent = new Intent("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent!=null) {
                                // The downloader's extras, including autoplay and its pending
                                // intent, are copied first, and then name, key and path are set
                                // under the updater's extra names.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.KEY", from);
                            updaterIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if("com.cysator.ruqyah.pengusir.jin.mp3.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification; the map and pending state are left
                // unchanged.
                String from = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI");
                if(from!=null && from.length()>0) {
                    if ((isOurFile || cacheMap.isLoaded(from))) {
                        // Both default to zero when absent.
                        long progressBytes = intent.getLongExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TOTAL_BYTES", 0);
                        String filename = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TO_PATH");
                        // get filename from path
                        if(filename!=null) {
                            // The notification shows only the last path part:
                            // "/storage/audio/a.mp3" gives "a.mp3", a path with only backslashes
                            // is cut at the last backslash, and a path with neither keeps its
                            // whole text.
                            final int sepIndex = filename.lastIndexOf('/');
                            if (sepIndex >= 0) {
                                filename = filename.substring(sepIndex + 1);
                            } else {
                                final int lastSepIndex = filename.lastIndexOf('\\');
                                if (lastSepIndex >= 0) {
                                    filename = filename.substring(lastSepIndex + 1);
                                }
                            }
                        }
                        else filename = "";
                        // Same id as the foreground notification, so this replaces it rather than
                        // adding a second one.
                        Notification updateNotification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, updateNotification);
                    }
                }
            }
            else if("com.cysator.ruqyah.pengusir.jin.mp3.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancellation sets CANCELLED on the item and then releases the key and the count
                // the same way DOWNLOADED does.
                String from = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI");
                if(from!=null && from.length()>0) {
                    if ((isOurFile || cacheMap.isLoaded(from))) {
                        cacheMap.setStatus(from, CacheItem.Status.CANCELLED);
                        // Counts as requested when tagged with the current file or still pending.
                        final boolean wasRequested = (isOurFile || isPending(from));
                        if (wasRequested) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if("com.cysator.ruqyah.pengusir.jin.mp3.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                // Sets ERROR on the item, sends one AudioCache ERROR broadcast and releases the
                // key and the count.
                String from = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI");
                if(from!=null && from.length()>0) {
                    if ((isOurFile || cacheMap.isLoaded(from))) {
                        cacheMap.setStatus(from, CacheItem.Status.ERROR);
                        // A message from the downloader is sent in ERROR_MESSAGE with the key in
                        // FILE, as broadcastFileError does.
                        final String errorMessage = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent cacheErrorIntent = new Intent();
                            cacheErrorIntent.setAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.broadcast.ERROR");
                            cacheErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            cacheErrorIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.ERROR_MESSAGE", errorMessage);
                            cacheErrorIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILE", from);
                            broadcastManager.sendBroadcast(cacheErrorIntent);
                        } else {
                            // Without a downloader message the broadcast carries an empty FILE and
                            // no ERROR_MESSAGE, so listeners cannot tell which item failed.
                            broadcastError();
                        }
                        // Same rule as CANCELLED: the current file's tag or a pending key lowers
                        // the count.
                        final boolean wasRequested = isOurFile || isPending(from);
                        if (wasRequested) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The first argument is the item key from the status listener and is sent as FILE; the status
     * travels as its enum name, for example "DOWNLOADING".
     */
    void broadcastStatusChange(String filename, CacheItem.Status status) {
        Intent cacheItemStatusChangeIntent = new Intent();
        cacheItemStatusChangeIntent.setAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.broadcast.STATUS_CHANGE");
        cacheItemStatusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent as the enum's name string rather than as the enum value.
        cacheItemStatusChangeIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.STATUS", status.name());
        cacheItemStatusChangeIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILE", filename);
        broadcastManager.sendBroadcast(cacheItemStatusChangeIntent);
    }

    /**
     * Same action and extras as the downloader ERROR rebroadcast, so listeners handle both the
     * same way.
     */
    void broadcastFileError(String filename, String errorMessage) {
        Intent cacheErrorIntent = new Intent();
        cacheErrorIntent.setAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.broadcast.ERROR");
        cacheErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheErrorIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.ERROR_MESSAGE", errorMessage);
        cacheErrorIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILE", filename);
        broadcastManager.sendBroadcast(cacheErrorIntent);
    }

    void broadcastError() {
        Intent cacheErrorIntent = new Intent();
        cacheErrorIntent.setAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.broadcast.ERROR");
        cacheErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheErrorIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILE", "");
        broadcastManager.sendBroadcast(cacheErrorIntent);
    }

    /**
     * FROM_URI carries the item key and TO_PATH the file it was written to.
     */
    void broadcastDownloaded(String filePath, String downloadedFilePath) {
        Intent cacheItemDownloadedIntent = new Intent();
        cacheItemDownloadedIntent.setAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.broadcast.DOWNLOADED");
        cacheItemDownloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cacheItemDownloadedIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI", filePath);
        cacheItemDownloadedIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TO_PATH", downloadedFilePath);
        broadcastManager.sendBroadcast(cacheItemDownloadedIntent);
    }

    /**
     * Uses FILENAME for the cache file name, unlike the item broadcasts that use FROM_URI.
     */
    void broadcastCancelled(String filename) {
        Intent aciIntent = new Intent();
        aciIntent.setAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.broadcast.CANCELLED");
        aciIntent.addCategory(Intent.CATEGORY_DEFAULT);
        aciIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(aciIntent);
    }

    /**
     * Sent once a cache file's data is in the current map, whether it was opened or merged in.
     */
    void broadcastLoaded(String filename) {
        Intent aciIntent = new Intent();
        aciIntent.setAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.broadcast.LOADED");
        aciIntent.addCategory(Intent.CATEGORY_DEFAULT);
        aciIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(aciIntent);
    }

    /**
     * FROM_URI is the item key and TO_PATH the path of the file that was deleted.
     */
    void broadcastDeleted(String filePath, String originalFilePath) {
        Intent aciIntent = new Intent();
        aciIntent.setAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.broadcast.DELETED");
        aciIntent.addCategory(Intent.CATEGORY_DEFAULT);
        aciIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI", filePath);
        aciIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TO_PATH", originalFilePath);
        broadcastManager.sendBroadcast(aciIntent);
    }

    /**
     * Each of the three outcomes, for the save in flight only, clears savingFileName and then
     * starts any queued load, so a queued load never overlaps a save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // lastSaveTime only moves on SAVED; after CANCELLED or ERROR isChanged stays true, so
            // the next saveIfChanged tries again.
            if("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILENAME");
                // Only the save this service started is acted on; SAVED events for other names are
                // ignored. lastSaveTime is the time the save began, so a change made while it was
                // in flight (save at 1000, change at 1500, SAVED at 2000) still counts as unsaved.
                if(filename!=null && filename.equals(savingFileName)) {
                    // update last save time
                    lastSaveTime = savingStartTime;
                    // broadcast the save
                    Intent aciIntent = new Intent();
                    aciIntent.setAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCache.broadcast.SAVED");
                    aciIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    aciIntent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(aciIntent);
                    // no file being written
                    savingFileName = "";
                    // if load is queued
                    if(pendingLoadFileName!=null && pendingLoadFileName.length()>0) {
                        // load cache for the queued file name
                        loadCache(pendingLoadFileName);
                        // loading started, set no queued load
                        pendingLoadFileName = "";
                    }
                }
            }
            else if("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Reported as CANCELLED with FILENAME; savingFileName is cleared so a new save of
                // that name can start.
                String filename = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILENAME");
                if(filename!=null && filename.equals(savingFileName)) {
                    // broadcast that save was cancelled
                    broadcastCancelled(filename);
                    // no file being written
                    savingFileName = "";
                    // if load is queued
                    if(pendingLoadFileName!=null && pendingLoadFileName.length()>0) {
                        // load cache for the queued file name
                        loadCache(pendingLoadFileName);
                        // loading started, set no queued load
                        pendingLoadFileName = "";
                    }
                }
            }
            else if("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILENAME");
                // Reported through broadcastError with an empty FILE; the cache stays marked as
                // changed.
                if(filename!=null && filename.equals(savingFileName)) {
                    // broadcast that an error occurred
                    broadcastError();
                    // no file being written
                    savingFileName = "";
                    // if load is queued
                    if(pendingLoadFileName!=null && pendingLoadFileName.length()>0) {
                        // load cache for the queued file name
                        loadCache(pendingLoadFileName);
                        // loading started, set no queued load
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
    
    /**
     * Handles loader results in two modes chosen by MERGE_AND_DELETE: opening the current file's
     * data, or folding another cache file into the current map and removing that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A LOADED for a name that is no longer current is dropped; for the current name,
            // setCurrentFile with merging adopts the loaded map and merges in items set while
            // loading, and the change time is bumped so the merged result is saved again.
            if("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILENAME");
                if(filename!=null && filename.length()>0) {
                    // If the file should be merged, not opened directly
                    final boolean mergeItAll = intent.getBooleanExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.MERGE_AND_DELETE", false);
                    // Example: with current file "b", LOADED for "a" with merging finds map A in
                    // the registry, merges the current map into A and makes A current under "b".
                    // It then deletes the stored file "a", marks "a" not found and drops "a" from
                    // the registry.
                    if(mergeItAll) {
                        boolean merged = false;
                        // Merging the current file into itself is skipped, and nothing happens
                        // unless the registry already holds a map for the name.
                        if(filename.length()>0 && !filename.equals(currentFileName)) {
                            // if data already saved in memory
                            AudioCacheMap existing = getCacheMap(filename);
                            if(existing!=null) {
                                // update listeners
                                existing.deleteListener = deleteCallback;
                                existing.statusListener = statusListener;
                                // possibly merge and discard the old cache map
                                if(existing!=cacheMap && cacheMap!=null) {
                                    existing.merge(cacheMap);
                                }
                                cacheMap = existing;
                                // put current in memory persister
                                putCacheMap(currentFileName, cacheMap);
                                // delete file if still exists
                                File f = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the result of the delete is ignored.
                                String path = f.getAbsolutePath();
                                if(f.exists()) {
                                    AsyncFileDeleter asyncFileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.Callback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    });
                                    asyncFileDeleter.execute(path);
                                }
                                // Marking the name not found makes isLoaded report it as handled,
                                // so it is not loaded again even though its file and map are gone.
                                markNotFound(AudioCacheService.this, filename);
                                // remove from memory persister
                                if(filename.length()>0) {
                                    if (AudioCacheService.cacheMaps != null) {
                                        AudioCacheService.cacheMaps.remove(filename);
                                    }
                                }
                                merged = true;
                            }

                        }
                        // Only a merge that happened marks the cache changed and broadcasts
                        // LOADED.
                        if(merged) {
                            // record last change time
                            lastChangeTime = System.currentTimeMillis();
                            // broadcast
                            broadcastLoaded(filename);
                        }

                    }
                    else {
                        // if it was loaded for the current file
                        if (filename.equals(currentFileName)) {

                            // setup cache
                            setCurrentFile(filename, true);

                            // if this load was queued
                            if (filename.equals(pendingLoadFileName)) {
                                // no queued load
                                pendingLoadFileName = "";
                            }

                            // record last change time (so we can see they're dirty and need to be saved again)
                            lastChangeTime = System.currentTimeMillis();

                            // broadcast
                            broadcastLoaded(filename);

                            // load task completed
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel for the name being loaded is reported, and it frees that name for
                // a new load.
                String filename = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILENAME");
                if(filename!=null && filename.equals(loadingFileName)) {
                    // broadcast that load is cancelled
                    broadcastCancelled(filename);
                    // load task completed
                    loadingFileName = "";
                }
            }
            else if("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge request the name is just marked not found, with nothing broadcast;
                // loadingFileName is left as it is.
                String filename = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILENAME");
                final boolean mergeItAll = intent.getBooleanExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.MERGE_AND_DELETE", false);
                // A plain load whose file is missing is reported as an error but not marked not
                // found, so it can be tried again.
                if(mergeItAll) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if(filename!=null && filename.equals(loadingFileName)) {
                    // broadcast that the load failed
                    broadcastError();
                    // load task completed
                    loadingFileName = "";
                }
            }
            else if("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Read so that errors from merge requests can be ignored.
                String filename = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FILENAME");
                final boolean mergeItAll = intent.getBooleanExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.MERGE_AND_DELETE", false);
                // Only a plain load of the name in flight reports the error and frees
                // loadingFileName.
                if(!mergeItAll && filename!=null && filename.equals(loadingFileName)) {
                    // broadcast that load error occurred
                    broadcastError();
                    // load task completed
                    loadingFileName = "";
                }
            }
        }
    }

}
