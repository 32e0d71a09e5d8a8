/*
 * Checks what the Audio445017 screen shows and offers on launch: indicator tints from saved
 * preferences, the long-press context menu, share intents and the current-track toast. `reset`
 * clears the static current playlist and fixes Robolectric media playback before each test. The
 * helpers long-press a row, list the entries of the resulting dialog, perform an options item and
 * read the text of the last share intent.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final AndroidHost host = new AndroidHost();
    private Audio445017 a;

    @Before
    public void reset() {
        Audio445017_PlaylistManager.setCurrentPlaylist(null);
        // Every source is reported as 180,000 ms long, so preparing a track succeeds without real
        // audio.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        // File descriptors become "fd@offset" keys, so sources opened from assets can be matched
        // by the media shadow.
        DataSource.setFileDescriptorTransform((fd, off) -> "fd@" + off);
    }

    private void launch() {
        a = host.launch().get();
    }

    // Long-presses row i and returns the context menu dialog it shows.
    private AlertDialog longPress(int i) {
        // A long press only shows the dialog after the queued work has run, hence the idle before
        // reading it.
        assertTrue(((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(i).performLongClick());
        host.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> entries(AlertDialog d) {
        ListView lv = d.getListView();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(lv.getAdapter().getItem(i).toString());
        return out;
    }

    private String shared() {
        // Takes the next started activity, so each call consumes one share.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("text/plain", i.getType());
        return i.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void option(int id) {
        assertTrue(shadowOf(a).getOptionsMenu().performIdentifierAction(id, 0));
        host.idle();
    }

    @Test
    public void indicatorsTintedAsSavedNoUpArrow() {
        RuntimeEnvironment.getApplication().getSharedPreferences(AndroidHost.PREFIX + "AudioActivity", Context.MODE_PRIVATE)
                .edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "OFF").commit();
        launch();
        // The primary_dark color marks a mode that is on; the theme's primary text color marks one
        // that is off.
        int accent = a.getColor(R.color.primary_dark);
        int indicator = new ContextThemeWrapper(a, android.R.style.ThemeOverlay_Material_Light)
                .obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary}).getColor(0, 0);
        // The two tints must differ, or the assertions below could not tell on from off.
        assertNotEquals(accent, indicator);
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN),
                ((ImageView) a.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(indicator, PorterDuff.Mode.SRC_IN),
                ((ImageView) a.findViewById(R.id.indicator_repeat)).getColorFilter());
        // The screen is a top-level screen, so the action bar shows no up arrow.
        assertEquals(0, a.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void longPressShowsContextMenu() {
        launch();
        TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        // A GSM phone type offers "Set as ringtone"; with PHONE_TYPE_NONE it is left out of the
        // menu.
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        AlertDialog d = longPress(1);
        assertEquals("Track two", shadowOf(d).getTitle());
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), entries(d));
        d.dismiss();
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(entries(longPress(1)).contains("Set as ringtone"));
    }

    @Test
    public void shareTrackFromContextMenu() {
        launch();
        AlertDialog d = longPress(1);
        shadowOf(d).clickOnItem(entries(d).indexOf("Share"));
        host.idle();
        assertEquals("Listening to Track two", shared());
    }

    @Test
    public void shareFromOptionsMenu() {
        launch();
        option(R.id.share);
        // With nothing played yet, the share names the app.
        assertEquals("Listening to Audio Player", shared());
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        list.getChildAt(2).performClick();
        host.idle();
        assertTrue(host.service(AudioService.class).isPlaying());
        // The playing row is marked activated and the others are not.
        assertTrue(list.getChildAt(2).isActivated());
        assertFalse(list.getChildAt(0).isActivated());
        option(R.id.share);
        assertEquals("Listening to Track three", shared());
        option(R.id.stop);
        assertFalse(host.service(AudioService.class).hasTrack());
        option(R.id.share);
        // After stop the service has no track, yet share still names the last track played.
        assertEquals("Listening to Track three", shared());
    }

    @Test
    public void goToCurrentTrackToasts() {
        launch();
        option(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
