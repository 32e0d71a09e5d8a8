/*
 * Drives the playlist manager service and the Audio445017 screen under Robolectric, and checks
 * them by the local broadcasts the manager sends and by the saved playlist file. Each test first
 * seeds that file through the manager's SAVE, or edits it as JSON. It then launches the screen,
 * refreshes it, stops it or cancels a queued job. Outcomes are read from the broadcast log in
 * `got`, the rows the RecyclerView shows, the file read back by `PlaylistLoader`, and the playlist
 * instance `AudioService` holds. The current playlist is static, so `setUp` clears it before every
 * test.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * `M` prefixes the manager's actions ("action.") and broadcasts ("broadcast."); `X` prefixes
     * the extra keys, such as FILENAME and STATUS.
     */
    private static final String M = AndroidHost.PREFIX + "Audio445017.PlaylistManager.", X = AndroidHost.PREFIX + "PlaylistManager.extra.";
    private static final String FILE = "Audio445017_playlist.json";
    private static final List<String> ARRAYS = Arrays.asList("Track one", "Track two", "Track three");
    private AndroidHost host;
    /**
     * One entry per broadcast, in arrival order, as the action's last segment plus ":STATUS" when
     * that extra is present; tests clear it between phases so each assertion sees only its own
     * phase.
     */
    private final List<String> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The current playlist is static, so one test's playlist would otherwise leak into the
        // next.
        Audio445017_PlaylistManager.setCurrentPlaylist(null);
        host = new AndroidHost();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(M + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String s = i.getStringExtra(X + "STATUS");
                // Skips `M` and the 10 characters of "broadcast.":
                // "...PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" is logged
                // as "PLAYLIST_NOT_LOADED:STALE".
                got.add(i.getAction().substring(M.length() + 10) + (s != null ? ":" + s : ""));
            }
        }, filter);
    }

    private Intent intent(String action) {
        // Every manager intent names the same file, so saves, loads and expansions all meet in
        // `FILE`.
        return new Intent(M + "action." + action, null, host.app, Audio445017_PlaylistManager.class).putExtra(X + "FILENAME", FILE);
    }

    /** Saves a playlist of these titles through the manager's SAVE, as the screen's save does. */
    private void save(String... titles) {
        // Each title is also passed as the other two string columns; `save()` with no titles
        // builds an empty playlist of the same id.
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("Audio445017/playlist_869946_622955_445017", null);
        e.playlistId = Audio445017.class.getName();
        e.defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        e.defaultRepeatMode = Playlist.RepeatMode.OFF;
        String[] types = new String[titles.length];
        Arrays.fill(types, "FILE");
        Audio445017_PlaylistManager.setCurrentPlaylist(e.addTracks(titles, titles, titles, types).build());
        host.deliver(intent("SAVE"));
        host.idle();
        // A SAVE must give exactly one PLAYLIST_SAVED; the log is then cleared so each test counts
        // from empty.
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), got);
        got.clear();
    }

    /**
     * Reads the file back with a fresh loader rather than the manager, so the assertions see what
     * was written to disk.
     */
    private Playlist saved() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE);
        return new Playlist(loader, host.app);
    }

    /** Puts one value into the saved file. */
    private File rewrite(String key, Object value) throws Exception {
        File f = host.app.getFileStreamPath(FILE);
        // Parses the whole file as one JSON object, replaces a single key and writes it back;
        // tests use it to age the timestamp or put in a value that cannot be read.
        Files.write(f.toPath(), new JSONObject(new String(Files.readAllBytes(f.toPath()), UTF_8)).put(key, value).toString().getBytes(UTF_8));
        return f;
    }

    private static List<String> rows(Audio445017 a) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        List<String> r = new ArrayList<>();
        // Only laid-out children are counted, so a screen that shows nothing gives an empty list.
        for (int i = 0; i < list.getChildCount(); i++) {
            r.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return r;
    }

    private static Playlist shown(Audio445017 a) {
        // The adapter's playlist object, which tests compare by identity with the one
        // `AudioService` holds.
        return ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /** The next service intent the screen started with this action; those before it are routed. */
    private Intent started(String action) {
        Intent i;
        // Pops started services in order and routes each one that doesn't match; if none ends with
        // the action, the queue runs out and the loop fails on a null intent.
        while (!(i = shadowOf(host.app).getNextStartedService()).getAction().endsWith(action)) {
            host.deliver(i);
        }
        return i;
    }

    /** A CANCEL reaches the manager while the job waits in its queue. */
    private void cancelQueued(Intent job) {
        Service s = host.startCommand(job);
        // CANCEL is started after the job but before the job is handled, which is how the manager
        // meets a cancel while the job is still queued.
        host.startCommand(intent("CANCEL"));
        AndroidHost.handle(s, job);
        host.idle();
    }

    @Test
    public void stopSavesTheScreensPlaylist() throws Exception {
        save("Saved A", "Saved B");
        ActivityController<Audio445017> c = host.launch();
        // Changes the repeat mode so the save on stop can be told apart from the seeded file,
        // which was saved with OFF.
        assertTrue(shadowOf(c.get()).clickMenuItem(R.id.repeat_mode_all));
        // The file is deleted after launch, so a file present after stop can only come from the
        // save that stop sends.
        assertTrue(host.app.getFileStreamPath(FILE).delete());
        got.clear();
        c.pause().stop();
        host.idle();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), got);
        Playlist p = saved();
        assertEquals(Arrays.asList("Saved A", "Saved B"), Arrays.asList(p.getItem(0).title, p.getItem(1).title));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
    }

    @Test
    public void withoutSavedPlaylistNoRefreshAndNoSave() {
        ActivityController<Audio445017> c = host.launch();
        assertEquals(ARRAYS, rows(c.get()));
        // With no saved file, the screen shows the resource arrays and offers no refresh item.
        assertNull(shadowOf(c.get()).getOptionsMenu().findItem(R.id.refresh));
        c.pause().stop();
        host.idle();
        assertEquals(new ArrayList<String>(), got);
        assertFalse(host.app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void freshPlaylistIsLoadedWithPreferenceModes() throws Exception {
        save("Saved A", "Saved B");
        // Preference modes are set after a save with SEQUENTIAL/OFF; the loaded playlist must take
        // SHUFFLE and ONE_TRACK from the preferences.
        host.app.getSharedPreferences(AndroidHost.PREFIX + "AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio445017 a = host.launch().get();
        // A load of a fresh file is followed by a save, so the modes from the preferences are
        // written back.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), got);
        assertEquals(Arrays.asList("Saved A", "Saved B"), rows(a));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown(a).shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, shown(a).repeatMode);
        // The screen and the service must hold the same instance, not two copies.
        assertSame(shown(a), host.service(AudioService.class).getPlaylist());
    }

    @Test
    public void staleOrMissingPlaylistIsExpanded() throws Exception {
        save("Saved A");
        // Puts the timestamp 25 hours back (25 × 3,600,000 ms), which the manager reports as
        // STALE.
        File f = rewrite("timestampMillis", System.currentTimeMillis() - 25 * 3600_000L);
        ActivityController<Audio445017> c = host.launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        assertEquals(ARRAYS, rows(c.get()));
        // The expansion replaced the one saved track with the three from the arrays and saved
        // them.
        assertEquals(3, saved().size());

        // Stop saves the file again, so it is deleted only after that save has run; deleting
        // earlier would let the stop recreate it.
        c.pause().stop();
        host.idle();
        assertTrue(f.delete());
        got.clear();
        c.restart().resume();
        host.idle();
        // Without the file, the restart reports NOT_FOUND and again expands and saves.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        assertEquals(3, saved().size());
    }

    @Test
    public void playlistWithAnUnknownValueIsUnreadable() throws Exception {
        save("Saved A");
        // "FOREVER" is not a `RepeatMode`, so the whole file is rejected as ERROR_LOADING rather
        // than read in part.
        rewrite("repeatMode", "FOREVER");
        ActivityController<Audio445017> c = host.launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        assertEquals(ARRAYS, rows(c.get()));
    }

    @Test
    public void refreshExpandsFromTheArraysAndSaves() throws Exception {
        save("Saved A", "Saved B");
        Audio445017 a = host.launch().get();
        assertEquals(Arrays.asList("Saved A", "Saved B"), rows(a));
        got.clear();
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(a).clickMenuItem(R.id.refresh));
        // The refresh item's action view stays expanded while the expansion is pending and
        // collapses once the queued work has run.
        assertTrue(refresh.isActionViewExpanded());
        host.idle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), got);
        assertEquals(ARRAYS, rows(a));
        Playlist p = saved();
        // The saved file now takes its URIs from the file array, not from the titles, and keeps
        // the playlist's id.
        assertEquals("track_three.wav", p.getUri(2));
        assertEquals("Audio445017/playlist_869946_622955_445017", p.id);
    }

    @Test
    public void expansionNeverHandsThePlayingServiceTheUnexpandedPlaylist() {
        save("Saved A");
        Playlist playing = Audio445017_PlaylistManager.getCurrentPlaylist();
        // The service is given the playlist that is playing, to check that an expansion never
        // swaps it out.
        host.service(AudioService.class).setPlaylist(playing);
        // the empty playlist of the same identity the screen's refresh hands the manager
        save();
        // EXPAND names the four resource arrays directly; alone it broadcasts PLAYLIST_EXPANDED
        // and no save.
        host.deliver(intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio445017_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio445017_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio445017_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio445017_track_types));
        host.idle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), got);
        assertSame(playing, host.service(AudioService.class).getPlaylist());
    }

    @Test
    public void cancelEndsALoadAsCancelled() throws Exception {
        save("Saved A");
        Playlist before = Audio445017_PlaylistManager.getCurrentPlaylist();
        // The screen is set up without the host, so its LOAD stays queued and `started` can hand
        // it to `cancelQueued`.
        Audio445017 a = Robolectric.buildActivity(Audio445017.class).setup().get();
        cancelQueued(started("LOAD"));
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), got);
        // The cancelled status is persisted, so `readStatus` returns it after the broadcast.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio445017_PlaylistManager.readStatus(host.app));
        assertSame(before, Audio445017_PlaylistManager.getCurrentPlaylist());
        // A cancelled load leaves the current playlist untouched and gives the screen no rows.
        assertEquals(new ArrayList<String>(), rows(a));
    }

    @Test
    public void cancelEndsAnExpansionAsCancelled() throws Exception {
        save("Saved A");
        Audio445017 a = host.launch().get();
        got.clear();
        shadowOf(a).clickMenuItem(R.id.refresh);
        cancelQueued(started("EXPAND"));
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), got);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio445017_PlaylistManager.readStatus(host.app));
        assertEquals(Arrays.asList("Saved A"), rows(a));
        // The file still holds the single saved track, since a cancelled expansion saves nothing.
        assertEquals(1, saved().size());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        String[] t = {"a", "b", "c"};
        Playlist p = new Playlist.PlaylistExpander("id", null).addTracks(t, t, t, new String[] {"FILE", "FILE", "FILE"}).build();
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // OFF, index 0: previous stays at 0. Index 2: next gives -1 and the index stays at 2.
        assertEquals(0, p.previous());
        p.setCurrentIndex(2);
        assertEquals(-1, p.next(manual));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only when the track ended; previous from 2 gives 1, and a manual next
        // moves on to 2.
        assertEquals(2, p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, p.previous());
        assertEquals(2, p.next(manual));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
        assertEquals(0, p.next(manual));
        assertEquals(2, p.previous());
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle order is fixed so steps are predictable: current 2 sits first, so next walks
        // 0, 1, then wraps to 2, and previous returns 1.
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        assertEquals(0, p.next(manual));
        assertEquals(1, p.next(manual));
        assertEquals(2, p.next(manual));
        assertEquals(1, p.previous());
        p.repeatMode = Playlist.RepeatMode.OFF;
        // Index 1 is last in the shuffle order, so with OFF there is no next track.
        assertEquals(-1, p.next(manual));
    }
}
