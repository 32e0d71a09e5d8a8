/*
 * Exercises AudioCacheService and its downloader against a local HTTP server, observing the
 * service through the local broadcasts it sends. Each broadcast is logged in events as its action
 * minus the prefix and "broadcast.", plus any STATUS extra, and the latest intent per action is
 * kept in last. The path decides the server's reply: /missing gives 404, /page gives HTML, /slow
 * sends 1000 bytes of a 4 MiB body and then waits, and anything else sends the fixed random body.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * X prefixes every extra name; for example, X + "FROM_URI" carries the source URL.
     */
    static final String P = AndroidHost.PREFIX, X = P + "extra.";
    /**
     * Filled from a Random seeded with 5 in setUp, so every run serves the same bytes.
     */
    final byte[] body = new byte[50_000];
    final List<String> events = new ArrayList<>();
    final Map<String, Intent> last = new HashMap<>();
    /**
     * sent opens once the slow handler has written its first bytes; release lets that handler
     * finish the body.
     */
    final CountDownLatch sent = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * Volatile because the server thread writes it and the test thread reads it.
     */
    volatile String accept;
    HttpServer server;
    AndroidHost host;
    AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String f : new String[] {"t.dat", "a.dat", "b.dat", "audio_cache.dat", "Audio445017_cache.dat"}) {
            // putCacheMap is a static call, so each file name used below is set to null before the
            // service is created.
            AudioCacheService.putCacheMap(f, null);
        }
        new Random(5).nextBytes(body);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            accept = ex.getRequestHeaders().getFirst("Accept");
            // Only /page paths answer with text/html, and the error test expects such a download
            // to end in ERROR.
            ex.getResponseHeaders().set("Content-Type", p.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (p.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            boolean slow = p.startsWith("/slow");
            // 4 << 20 is 4 MiB, large enough that the cancel test can see the file stayed shorter.
            byte[] b = slow ? new byte[4 << 20] : body;
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) {
                int head = slow ? 1000 : 0;
                if (slow) {
                    o.write(b, 0, head);
                    o.flush();
                    sent.countDown();
                    // Blocks the server thread after the first 1000 bytes until the test counts
                    // release down.
                    release.await();
                }
                o.write(b, head, b.length - head);
            } catch (IOException | InterruptedException e) {
                // the client went away (cancelled)
            }
        });
        server.start();
        host = new AndroidHost();
        // Taken before any intent runs, so the test and every later delivery share this one
        // instance.
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
        // An intent matches a filter only if the filter lists all of the intent's categories, so
        // this also covers broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // For example, P + "AudioCache.broadcast.DOWNLOADED" is logged as
                // "AudioCache.DOWNLOADED".
                String name = i.getAction().substring(P.length()).replace("broadcast.", "");
                String status = i.getStringExtra(X + "STATUS");
                events.add(status == null ? name : name + " " + status);
                last.put(name, i);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static IntentFilter filter(String action) {
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        return f;
    }

    Intent intent(String action, Class<?> cls) {
        return new Intent(P + action, null, host.app, cls);
    }

    Intent download(String url) {
        return intent("AudioCache.action.DOWNLOAD", AudioCacheService.class).putExtra(X + "FROM_URI", url);
    }

    void start(Intent intent) {
        // Robolectric only records the start; idle() delivers it and runs any work it triggers.
        host.app.startService(intent);
        host.idle();
    }

    AudioCacheMap read(String file) throws IOException {
        // Fills a fresh map from a file in the app's private files directory, where the cache
        // files are saved.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(host.app.openFileInput(file))) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void downloadFetchesToTheCacheWithStatusesAndNotification() throws Exception {
        String url = url("/a.mp3");
        // Captured inside a progress broadcast, while the download is under way.
        Notification[] seen = new Notification[2];
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                seen[0] = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                seen[1] = shadowOf(cache).getLastForegroundNotification();
            }
        }, filter(P + "FileDownloader.broadcast.PROGRESS"));
        start(download(url));
        // A new URL passes QUEUED and DOWNLOADING before DOWNLOADED, with a bare DOWNLOADING
        // broadcast between the status changes.
        assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE QUEUED", "AudioCache.STATUS_CHANGE DOWNLOADING",
                "AudioCache.DOWNLOADING", "AudioCache.STATUS_CHANGE DOWNLOADED", "AudioCache.DOWNLOADED"), events);
        File file = new File(last.get("AudioCache.DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(cache.cacheMap.getDirectory(), file.getParent());
        assertTrue(cache.isStored(url));
        assertEquals("audio/*", accept);
        assertNotNull(seen[1]);
        // Both equal the 50,000-byte body length, so the last progress notification shows a full
        // bar.
        assertEquals(body.length, seen[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(body.length, seen[0].extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shadowOf(cache).isForegroundStopped());

        events.clear();
        start(download(url));
        // A stored URL skips the download and reports only READY and ALREADY_IN_CACHE.
        assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE READY", "AudioCache.ALREADY_IN_CACHE"), events);
        assertEquals(file.getPath(), last.get("AudioCache.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // neither a stored track nor a request without a URI leaves the service in the foreground
        assertTrue(shadowOf(cache).isForegroundStopped());
        start(intent("AudioCache.action.DOWNLOAD", AudioCacheService.class));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        // The file and the map entry are set up by hand, so DELETE is tested without a download.
        File file = new File(cache.cacheMap.getDirectory(), "x.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        cache.cacheMap.setPath("http://h/x.mp3", file.getPath());
        // setItemFlag sets the item's pinned flag, as the load test below confirms.
        cache.setItemFlag("http://h/x.mp3", true);
        start(intent("AudioCache.action.DELETE", AudioCacheService.class).putExtra(X + "FROM_URI", "http://h/x.mp3"));
        assertFalse(file.exists());
        assertFalse(cache.isStored("http://h/x.mp3"));
        // A stored item reports READY before the deletion, as in the repeated download above.
        assertEquals(Arrays.asList("AudioCache.STATUS_CHANGE READY", "AudioCache.DELETED"), events);
        assertEquals(file.getPath(), last.get("AudioCache.DELETED").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        // k1 covers status, flag, path and value; k2 checks that a status alone survives the round
        // trip.
        cache.setItemStatus("k1", CacheItem.Status.DOWNLOADED);
        cache.setItemFlag("k1", true);
        cache.cacheMap.setPath("k1", "/p/1.mp3");
        cache.setItemValue("k1", 42);
        cache.setItemStatus("k2", CacheItem.Status.ERROR);
        start(intent("AudioCache.action.SAVE_CACHE", AudioCacheService.class).putExtra(X + "FILENAME", "t.dat"));
        assertTrue(events.contains("AudioCache.SAVED"));
        // Destroying the old service and clearing the static map make the new service read t.dat
        // from disk.
        cache.onDestroy();
        AudioCacheService.putCacheMap("t.dat", null);

        // A new host, because the old one still holds the destroyed service in its map.
        host = new AndroidHost();
        AudioCacheService fresh = host.service(AudioCacheService.class);
        fresh.currentFileName = "t.dat";
        start(intent("AudioCache.action.LOAD_CACHE", AudioCacheService.class).putExtra(X + "FILENAME", "t.dat"));
        assertTrue(events.contains("AudioCache.LOADED"));
        CacheItem k1 = fresh.getItem("k1");
        assertEquals(CacheItem.Status.DOWNLOADED, k1.status);
        assertTrue(k1.pinned);
        assertEquals("/p/1.mp3", k1.path);
        assertEquals(42, k1.value);
        assertEquals(CacheItem.Status.ERROR, fresh.getItem("k2").status);
    }

    @Test
    public void cancelStopsTheRunningDownloadAndTheQueueGoesOn() throws Exception {
        String url = url("/slow.mp3"), next = url("/a.mp3");
        // Each DOWNLOAD start makes the cache service start its downloader. Those intents are
        // taken from Robolectric's queue instead of going through idle(), so the test drives them
        // by hand.
        host.startCommand(download(url));
        host.startCommand(download(next));
        Intent job = shadowOf(host.app).getNextStartedService(), queued = shadowOf(host.app).getNextStartedService();
        Service downloader = host.startCommand(job);
        host.startCommand(queued);
        FutureTask<Void> run = new FutureTask<>(() -> AndroidHost.handle(downloader, job), null);
        new Thread(run).start();
        // Waits until the slow handler has sent its head, so the download is under way when the
        // cancel arrives.
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        // as the screen's cancel handler sends it
        Intent cancel = intent("FileDownloader.action.CANCEL", FileDownloader.class).putExtra(X + "FROM_URI", url)
                .putExtra(X + "TIMESTAMP", System.currentTimeMillis()).putExtra(X + "AUDIO_CACHE_FILENAME", cache.currentFileName);
        // onStartCommand only, so the cancel is seen on the main thread while the worker thread is
        // still inside the slow download.
        host.startCommand(cancel);
        // Lets the server finish the body; the worker's handle call has to return within ten
        // seconds.
        release.countDown();
        run.get(10, TimeUnit.SECONDS);
        host.idle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
        // Fewer than the 4,194,304 bytes the server would send, so the copy stopped early.
        assertTrue(new File(cache.getFilePath(url)).length() < 4 << 20);
        // The queued download keeps the cache service in the foreground and the downloader
        // running.
        assertFalse(shadowOf(cache).isForegroundStopped());
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        // The queued intent and then the cancel reach onHandleIntent in the order the worker would
        // take them; the late cancel must leave both items as they are.
        AndroidHost.handle(downloader, queued);
        AndroidHost.handle(downloader, cancel);
        host.idle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(next).status);
        assertFalse(events.contains("AudioCache.ERROR"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloaderNamesTheFileInATargetFolderAfterTheUri() throws Exception {
        Intent[] done = new Intent[1];
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                done[0] = i;
            }
        }, filter(P + "FileDownloader.broadcast.DOWNLOADED"));
        File dir = host.app.getFilesDir();
        // Sent straight to the downloader with a folder as TO_PATH; the file should be named after
        // the URI's last segment, a.mp3.
        host.deliver(new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", url("/a.mp3")).putExtra(X + "TO_PATH", dir.getPath()));
        host.idle();
        File file = new File(dir, "a.mp3");
        assertEquals(file.getPath(), done[0].getStringExtra(X + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void httpErrorAndUnacceptableTypeEndInError() {
        // One 404 reply and one HTML reply; each must leave ERROR, no file, and an ERROR broadcast
        // naming the URL.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            String url = url(path);
            start(download(url));
            assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
            assertFalse(new File(cache.getFilePath(url)).exists());
            assertTrue(last.get("AudioCache.ERROR").getStringExtra(X + "FILE").contains(url));
        }
        assertFalse(events.contains("AudioCache.DOWNLOADED"));
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        String url = url("/a.mp3");
        // The download is queued while a.dat is current, then the current file switches to b.dat
        // before the download runs.
        cache.setCurrentFile("a.dat", false);
        host.idle();
        host.startCommand(download(url));
        cache.setCurrentFile("b.dat", false);
        host.idle();
        // The result reaches a.dat through the updater and never enters the map now loaded for
        // b.dat.
        assertTrue(events.contains("AudioCacheUpdater.SAVED"));
        AudioCacheMap saved = read("a.dat");
        assertTrue(saved.isStored(url));
        assertArrayEquals(body, Files.readAllBytes(new File(saved.getPath(url)).toPath()));
        assertFalse(cache.isLoaded(url));
        assertEquals(saved.getPath(url), last.get("AudioCache.DOWNLOADED").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void screenMergesItsCacheFileAndReconcilesTheList() throws Exception {
        // track_one points at a real file and track_two at a missing one, so the launch has to
        // reconcile both.
        File kept = new File(host.app.getFilesDir(), "one.wav");
        Files.write(kept.toPath(), body);
        AudioCacheMap own = new AudioCacheMap(null);
        own.setStatus("track_one.wav", CacheItem.Status.DOWNLOADED);
        own.setPath("track_one.wav", kept.getPath());
        own.setStatus("track_two.wav", CacheItem.Status.DOWNLOADED);
        own.setPath("track_two.wav", kept.getPath() + ".gone");
        AudioCacheSaver.write(host.app, "Audio445017_cache.dat", own);
        AudioCacheMap main = new AudioCacheMap(null);
        main.setValue("track_three.wav", 7);
        // The main cache file holds only a value for track_three, which must survive the merge.
        AudioCacheSaver.write(host.app, "audio_cache.dat", main);
        ActivityController<Audio445017> screen = host.launch();
        // After launch, the screen's own file is gone and its entries have been merged into
        // audio_cache.dat.
        assertFalse(host.app.getFileStreamPath("Audio445017_cache.dat").exists());
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertTrue(cache.isLoaded("track_two.wav"));
        assertTrue(cache.getItem("track_one.wav").pinned);
        // track_two's file is missing, so its DOWNLOADED status is reset to NONE while the entry
        // stays loaded.
        assertEquals(CacheItem.Status.NONE, cache.getItem("track_two.wav").status);
        // onDestroy saves the merged map, and idle() lets any pending save work run before the
        // file is read.
        cache.onDestroy();
        host.idle();
        AudioCacheMap saved = read("audio_cache.dat");
        assertTrue(saved.isStored("track_one.wav"));
        assertEquals(7, saved.getItem("track_three.wav").value);
    }
}
