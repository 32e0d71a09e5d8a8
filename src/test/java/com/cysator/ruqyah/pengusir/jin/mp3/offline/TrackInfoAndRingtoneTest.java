/*
 * Tests the track info dialog and setting a track as ringtone, notification or alarm sound, driven
 * through each row's context menu. Context groups 1, 2 and 3 set ringtone, notification and alarm
 * sound, and group 6 opens track info. A local HTTP server serves the live stream's status page.
 * `ManagedDialogs` makes `showDialog` dialogs behave as on a device, so they survive recreation.
 * Sound setting runs through the write-settings screen and then the storage permission request,
 * and is checked against the media store and the default sound URIs.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoAndRingtoneTest.ManagedDialogs.class)
public class TrackInfoAndRingtoneTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final AndroidHost host = new AndroidHost();
    private ActivityController<Audio445017> controller;
    private Audio445017 activity;
    private HttpServer server;
    /**
     * Volatile because the server thread reads it while a test replaces it between lookups.
     */
    private volatile String page = "<html><body>12,1,30,100,25,128,Live, Title</body></html>";

    @Before
    public void setUp() {
        Audio445017_PlaylistManager.setCurrentPlaylist(null);
        // Sound setting needs mounted external storage; one test unmounts it to check the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    private void launch() {
        controller = host.launch();
        activity = controller.get();
    }

    // Saves a playlist of an asset track, a live stream whose status page is served on 127.0.0.1 and
    // a missing file.
    private void launchWithLiveStream() throws Exception {
        // Port 0 lets the system pick a free port, which is then built into the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            byte[] b = page.getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander("Audio445017/playlist_869946_622955_445017", null);
        b.playlistId = Audio445017.class.getName();
        // Three rows: an asset track, a live stream whose status page is at /7.html, and a file
        // that was never created.
        b.items = Arrays.asList(item("track_one.wav", "Track one", AudioItem.Type.FILE),
                item("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "Radio", AudioItem.Type.LIVE_STREAM),
                item(host.app.getFileStreamPath("gone.wav").getPath(), "Gone", AudioItem.Type.FILE));
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio445017_playlist.json", 0))) {
            // The file is written before launch so the screen loads these rows instead of the
            // resource arrays.
            new Playlist.PlaylistLoader(b.build()).write(out);
        }
        launch();
    }

    private static AudioItem item(String file, String title, AudioItem.Type type) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.fileName = file;
        b.title = title;
        b.type = type;
        return b.build();
    }

    // The row's own context menu, as a long press builds it.
    private MenuItem menuItem(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Returns the first item of the group, or null when the menu leaves it out, as with
            // ringtone on a phone without radio.
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    private void select(int row, int group) {
        assertTrue(activity.onContextItemSelected(menuItem(row, group)));
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(int id) {
        TextView view = (TextView) latest().findViewById(id);
        // A hidden view counts as absent, so tests can assert that a section was not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfAnAssetShowsTitleAndDescription() {
        launch();
        select(1, 6);
        // A progress dialog covers the lookup and is replaced by the info dialog once the queued
        // work runs.
        assertTrue(latest() instanceof ProgressDialog && latest().isShowing());
        host.idle();
        assertTrue(latest() instanceof AlertDialog && latest().isShowing());
        assertEquals("Track two", text(R.id.title_text));
        assertEquals("The second track of the playlist.", text(R.id.description_text));
        assertNull(text(R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() {
        launch();
        select(0, 6);
        Dialog progress = latest();
        BackgroundTask task = activity.currentTask;
        progress.cancel();
        host.idle();
        // Cancelling the progress dialog cancels the running task, shows no info dialog and clears
        // the pending track.
        assertTrue(task.isCancelled());
        assertSame(progress, latest());
        assertFalse(progress.isShowing());
        assertNull(activity.pendingTrackItem);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatus() throws Exception {
        launchWithLiveStream();
        select(1, 6);
        host.idle();
        // The text after the sixth comma of the status line is added under the title, and the
        // other fields fill the server status lines.
        assertEquals("Radio\n\nLive, Title", text(R.id.title_text));
        assertEquals("Server online\nListeners: 12 of 25\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(R.id.shoutcast_text));
        // A page that is not a status line gives the title alone.
        page = "<html>Not found</html>";
        latest().dismiss();
        select(1, 6);
        host.idle();
        assertTrue(latest().isShowing());
        assertEquals("Radio", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));
    }

    // ShadowActivity keeps showDialog's dialogs to itself and prepares each only once; this gives
    // them back to Activity, which prepares each showing and restores them after a recreation.
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Calls Activity's own implementation, bypassing the shadow, so the dialog is prepared
            // every time it is shown.
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct boolean showDialog(int id, Bundle args);
            @Direct void removeDialog(int id);
        }
    }

    @Test
    public void trackInfoComesBackAfterRotation() throws Exception {
        launchWithLiveStream();
        select(1, 6);
        host.idle();
        Dialog before = latest();
        controller.recreate();
        host.idle();
        // Recreation dismisses the old dialog and shows a new one owned by the new activity, with
        // the same content.
        assertFalse(before.isShowing());
        assertTrue(latest().isShowing());
        assertSame(controller.get(), latest().getOwnerActivity());
        assertEquals("Radio\n\nLive, Title", text(R.id.title_text));
        assertTrue(text(R.id.shoutcast_text).startsWith("Server online\nListeners: 12 of 25"));
    }

    private void canWrite(boolean allowed) {
        // Sets the app op that the write-settings check reads, allowing or refusing it.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    // The write-settings confirm dialog and screen, then the storage permission request.
    private void setSound(int row, int group, boolean canWrite, boolean grant) {
        // Write settings starts refused, so the confirm dialog and the settings screen always
        // appear.
        canWrite(false);
        select(row, group);
        ((AlertDialog) latest()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // The settings screen is opened for this package, and its result is delivered after the
        // grant has been changed.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
        canWrite(canWrite);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Without write settings the flow ends here and no storage permission is requested.
        if (!canWrite) return;
        assertArrayEquals(new String[] {WRITE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        if (grant) shadowOf(host.app).grantPermissions(WRITE);
        // The context group is passed back as the permission request code.
        activity.onRequestPermissionsResult(group, new String[] {WRITE},
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        host.idle();
    }

    // The default of the type is the track, copied into the public folder and registered as that kind.
    private void assertDefault(int type, String dir, String flag, String asset) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        ContentResolver resolver = activity.getContentResolver();
        // Reads the path, the display name and the type's flag of the row that the default URI
        // points to.
        try (Cursor c = resolver.query(uri, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DISPLAY_NAME, flag}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The copy lies directly in the public folder of that type.
            assertEquals(new File(Environment.getExternalStorageDirectory(), dir), new File(c.getString(0)).getParentFile());
            assertEquals(asset, c.getString(1));
            assertEquals(1, c.getInt(2));
        }
        // The registered copy must match the asset byte for byte.
        try (InputStream a = host.app.getAssets().open(asset); InputStream b = resolver.openInputStream(uri)) {
            assertArrayEquals(a.readAllBytes(), b.readAllBytes());
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() throws Exception {
        launch();
        setSound(0, 1, true, true);
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, "track_one.wav");
        // Both permissions held: the sound is set at once.
        canWrite(true);
        select(1, 2);
        host.idle();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "track_two.wav");
        select(2, 3);
        host.idle();
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM, "track_three.wav");
    }

    private void assertRefused(int row, int group, String toast) {
        select(row, group);
        host.idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void refusesLiveStreamRingtoneWithoutRadioAndMissingStorage() throws Exception {
        launchWithLiveStream();
        canWrite(true);
        shadowOf(host.app).grantPermissions(WRITE);
        // The live stream is refused as alarm sound with a toast, and no service is started.
        assertRefused(1, 3, "A live stream cannot be set as alarm sound.");
        // The ringtone item is taken while the phone still has radio, so it can be selected after
        // it disappears from the menu.
        MenuItem ringtone = menuItem(0, 1);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(menuItem(0, 1));
        assertTrue(activity.onContextItemSelected(ringtone));
        // Selecting the ringtone item on a phone without radio gives the wifi message instead.
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted the notification sound is refused, and no ringtone default was
        // set by any step.
        assertRefused(0, 2, "No external storage: unable to set the notification sound.");
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void unreadableSourceLeavesNoSoundBehind() throws Exception {
        launchWithLiveStream();
        String error = AndroidHost.PREFIX + "SetRingtoneService.ERROR";
        IntentFilter filter = new IntentFilter(error);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<String> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i.getAction());
            }
        }, filter);
        canWrite(true);
        shadowOf(host.app).grantPermissions(WRITE);
        // The third row's file was never created, so copying it fails and the service broadcasts
        // its ERROR.
        select(2, 2);
        host.idle();
        assertEquals(Arrays.asList(error), got);
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {"gone.wav"}, null)) {
            // The failed copy leaves no media store row and no default notification sound.
            assertEquals(0, c.getCount());
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void deniedPermissionsSetNothing() {
        launch();
        setSound(0, 2, true, false);
        // Storage permission denied: no service is started and no notification sound is set.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        // Write settings refused: the request is dropped, so a later return from settings asks nothing.
        setSound(1, 3, false, false);
        ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
        canWrite(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        // A later settings result, even with write settings now allowed, requests nothing, since
        // the last request is unchanged.
        assertSame(last, shadowOf(activity).getLastRequestedPermission());
        host.idle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }
}
