/*
 * Drives the player bar from the screen through AndroidHost and checks both the views and the
 * bound AudioService after each step. setUp makes every source last three minutes, names asset
 * sources by their offset so that one asset can be made to fail, and clears the current playlist
 * so that each test starts from the app's own list. Every helper that clicks, taps, picks a menu
 * item or advances the clock ends with host.idle(), so the assertions see settled state.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player bar's jobs, started from the screen as a user does, with AudioService bound by the screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String[] TITLES = {"Track one", "Track two", "Track three"};
    private AndroidHost host;
    private Audio445017 a;
    /**
     * The same instance the screen binds to, because AndroidHost hands out one object per class.
     */
    private AudioService svc;

    @Before
    public void setUp() {
        // The decoder: every source lasts 3 minutes; asset sources are named by their offset.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        // This naming lets a test register a failure for one asset by its start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Resets a static current playlist, so one test's playlist does not carry into the next.
        Audio445017_PlaylistManager.setCurrentPlaylist(null);
        host = new AndroidHost();
        svc = host.service(AudioService.class);
    }

    private void launch() {
        // Launch waits until the test asks for it, so a test can set the service's state first, as
        // the other-playlist test does.
        a = host.launch().get();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int vis(int id) {
        return a.findViewById(id).getVisibility();
    }

    private RecyclerView list() {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.idle();
    }

    private void tap(int row) {
        list().getChildAt(row).performClick();
        host.idle();
    }

    // Chooses an item of the options menu as inflated, or of the submenu under parent.
    private void menu(int parent, int id) {
        Menu m = shadowOf(a).getOptionsMenu();
        (parent != 0 ? m.findItem(parent).getSubMenu() : m).performIdentifierAction(id, 0);
        host.idle();
    }

    private void advance(long ms) {
        // Moves the main looper's clock forward and runs timed posts, such as the time label's
        // updates and track ends; idle() then settles the rest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.idle();
    }

    private SharedPreferences prefs() {
        // The preferences file in which the screen stores its playback modes, read here to check
        // what was saved.
        return a.getSharedPreferences("com.cysator.ruqyah.pengusir.jin.mp3.offline.AudioActivity", 0);
    }

    private void assertMarked(int row) {
        for (int i = 0; i < TITLES.length; i++) {
            // isActivated marks the current row, and exactly the given row must have it.
            assertEquals("row " + i, i == row, list().getChildAt(i).isActivated());
        }
    }

    private void assertPlaying(int index) {
        assertTrue(svc.isPlaying());
        // The adapter's playlist must be the very object the service plays, not a copy.
        assertSame(svc.getPlaylist(), ((PlaylistAdapter) list().getAdapter()).playlist);
        assertEquals(index, svc.getPlaylist().getCurrentIndex());
        assertEquals(TITLES[index], text(R.id.track_title));
        assertEquals(GONE, vis(R.id.play));
        assertEquals(VISIBLE, vis(R.id.pause));
        assertMarked(index);
    }

    private void assertStopped() {
        assertTrue(svc.isStopped());
        assertEquals(a.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
        assertEquals(VISIBLE, vis(R.id.play));
        assertEquals(GONE, vis(R.id.pause));
    }

    @Test
    public void tapRowPlaysIt() {
        launch();
        tap(1);
        assertPlaying(1);
        // The seek bar's range equals the 180,000 ms duration.
        assertEquals(180_000, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("3:00", text(R.id.time_total));
        // After 5.5 s the label shows whole seconds, 0:05.
        advance(5_500);
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void playAndPauseButtonsBlinkTheTimeWhilePaused() {
        launch();
        // With no track chosen, play starts the first row.
        click(R.id.play);
        assertPlaying(0);
        advance(10_000);
        click(R.id.pause);
        assertTrue(svc.isPaused());
        assertEquals(VISIBLE, vis(R.id.play));
        assertEquals(GONE, vis(R.id.pause));
        assertEquals(VISIBLE, vis(R.id.time_current));
        // While paused, the time label flips between visible and invisible every 500 ms.
        advance(500);
        assertEquals(INVISIBLE, vis(R.id.time_current));
        advance(500);
        assertEquals(VISIBLE, vis(R.id.time_current));
        advance(500);
        assertEquals(INVISIBLE, vis(R.id.time_current));
        click(R.id.play);
        assertPlaying(0);
        assertEquals(VISIBLE, vis(R.id.time_current));
        // Resuming continues from the paused position, which is at least the 10 s already played.
        assertTrue(svc.getPosition() >= 10_000);
        // Once playback resumes the blinking stops, and the label is still visible after 1.5 s.
        advance(1_500);
        assertEquals(VISIBLE, vis(R.id.time_current));
    }

    @Test
    public void pauseWhilePreparingLeavesTheTrackPaused() {
        // A 3,000 ms preparation delay keeps the player in Preparing long enough to press pause.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180_000, 3_000));
        launch();
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Preparing, svc.getPlaybackState());
        click(R.id.pause);
        // 3.5 s covers the preparation, and the track must then sit paused instead of starting.
        advance(3_500);
        assertTrue(svc.isPaused());
        assertEquals(VISIBLE, vis(R.id.play));
        assertEquals(GONE, vis(R.id.pause));
        click(R.id.play);
        assertPlaying(0);
    }

    @Test
    public void stopInOptionsMenuResetsTheBar() {
        launch();
        tap(0);
        advance(10_000);
        // Stop is in the top level of the options menu, so no parent id is given.
        menu(0, R.id.stop);
        assertStopped();
    }

    @Test
    public void previousAndNextGoThroughTheServiceWhileThisPlaylistPlays() {
        launch();
        tap(1);
        click(R.id.next);
        assertPlaying(2);
        // From row 2, two presses of previous reach row 0.
        click(R.id.prev);
        click(R.id.prev);
        assertPlaying(0);
    }

    @Test
    public void previousAndNextMoveTheCursorWhileTheServiceHoldsAnotherPlaylist() {
        // A one-track playlist handed to the service before launch, so the screen builds its own
        // list while the service holds this one.
        Playlist other = new Playlist.PlaylistExpander("other", "Other").addTracks(new String[] {"track_one.wav"},
                new String[] {"Other"}, new String[] {""}, new String[] {"FILE"}).build();
        svc.setPlaylist(other);
        launch();
        Playlist mine = ((PlaylistAdapter) list().getAdapter()).playlist;
        assertNotSame(other, mine);
        click(R.id.next);
        click(R.id.next);
        assertEquals(1, mine.getCurrentIndex());
        assertMarked(1);
        click(R.id.prev);
        assertEquals(0, mine.getCurrentIndex());
        assertMarked(0);
        // next and prev moved only the screen's own cursor; the service keeps the other playlist
        // and stays stopped.
        assertSame(other, svc.getPlaylist());
        assertTrue(svc.isStopped());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch();
        tap(0);
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true, to 95,000 ms, which is
        // shown as 1:35.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 95_000, true);
        host.idle();
        assertEquals(95_000, svc.getPosition());
        assertEquals("1:35", text(R.id.time_current));
    }

    @Test
    public void shuffleIndicatorAndSubmenu() {
        launch();
        tap(0);
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        Playlist p = svc.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
        // Sorted, the shuffle order must be a permutation of the three row indexes.
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);
        // A second click turns shuffle off again on the same playlist object p.
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, p.shuffleMode);
        // The submenu sets the mode directly instead of toggling it.
        menu(R.id.shuffle_mode, R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, svc.getPlaylist().shuffleMode);
    }

    @Test
    public void repeatIndicatorCyclesAndSubmenu() {
        launch();
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        // Each click advances through ONE_TRACK, ALL_TRACKS and OFF, with a matching toast and
        // stored name.
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
            assertEquals(modes[i], svc.getPlaylist().repeatMode);
        }
        menu(R.id.repeat_mode, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, svc.getPlaylist().repeatMode);
    }

    @Test
    public void atTrackEndTheNextTrackPlays() {
        launch();
        tap(0);
        // 181,000 ms passes the 180,000 ms track end, so playback moves on to the next row.
        advance(181_000);
        assertPlaying(1);
    }

    @Test
    public void repeatModesAtTrackEnd() {
        launch();
        click(R.id.indicator_repeat); // ONE_TRACK
        tap(0);
        advance(181_000);
        assertPlaying(0);
        // ONE_TRACK restarts the same row, so the position is back near the start.
        assertTrue(svc.getPosition() < 2_000);
        click(R.id.indicator_repeat); // ALL_TRACKS
        tap(2);
        // ALL_TRACKS wraps from the last row to the first.
        advance(181_000);
        assertPlaying(0);
        click(R.id.indicator_repeat); // OFF
        tap(2);
        // With repeat OFF, the end of the last row stops playback and resets the bar.
        advance(181_000);
        assertStopped();
    }

    @Test
    public void shuffleAtTrackEndFollowsTheShuffleOrder() {
        launch();
        click(R.id.indicator_shuffle);
        List<Integer> order = svc.getPlaylist().shuffleOrder;
        // Starting from the first shuffled index, each track end follows shuffleOrder, and the end
        // of the third track stops playback.
        tap(order.get(0));
        advance(181_000);
        assertPlaying(order.get(1));
        advance(181_000);
        assertPlaying(order.get(2));
        advance(181_000);
        assertStopped();
    }

    @Test
    public void unplayableTrackShowsTheError() throws IOException {
        launch();
        try (AssetFileDescriptor fd = a.getAssets().openFd("track_two.wav")) {
            // Registers an IOException for track_two's data source, found by the asset's start
            // offset as named by the transform in setUp.
            ShadowMediaPlayer.addException(DataSource.toDataSource("asset@" + fd.getStartOffset()), new IOException());
        }
        tap(0);
        assertPlaying(0);
        // Tapping row 1 reaches that failure: the service stops and the title shows the error
        // text.
        tap(1);
        assertTrue(svc.isStopped());
        assertEquals(a.getString(R.string.unable_to_play_track), text(R.id.track_title));
        assertEquals(VISIBLE, vis(R.id.play));
    }
}
