/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so other components can poll it through readStatus and
 * the is… helpers. A loaded or expanded playlist is kept in a static field that outlives the
 * service instance, and EXPAND works on that playlist, so a successful load has to come first.
 * CANCEL is handled on the main thread in onStartCommand, where it marks the current loader and
 * expander cancelled and stops the service; the worker checks those flags once a job returns.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and reports the results through local broadcasts.
 */
public class Audio445017_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recently created loader or expander, replaced on each job, so a cancel only
     * reaches the latest one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Never reset within a service instance, so once set, every later load or expand in that
     * instance is reported as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Static and unsynchronized; it is written only from the worker thread, and readers on other
     * threads get no locking.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcaster;

    /**
     * Used for the action and broadcast names; the extra keys below use a different fixed prefix.
     */
    public static String getActionPrefix() {
        return "com.cysator.ruqyah.pengusir.jin.mp3.offline.Audio445017.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
    private static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
    private static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
    private static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

    private static final String STATUS_EXTRA = "com.cysator.ruqyah.pengusir.jin.mp3.offline.PlaylistManager.extra.STATUS";
    private static final String FILENAME_EXTRA = "com.cysator.ruqyah.pengusir.jin.mp3.offline.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA = "com.cysator.ruqyah.pengusir.jin.mp3.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.cysator.ruqyah.pengusir.jin.mp3.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = "com.cysator.ruqyah.pengusir.jin.mp3.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.cysator.ruqyah.pengusir.jin.mp3.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.cysator.ruqyah.pengusir.jin.mp3.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.cysator.ruqyah.pengusir.jin.mp3.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.cysator.ruqyah.pengusir.jin.mp3.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";
    private static final String PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Preferences file whose STATUS key holds a PlaylistStatus enum name written by setStatus.
     */
    private static final String playlistManagerPreferences = "com.cysator.ruqyah.pengusir.jin.mp3.offline.Audio445017.PlaylistManager";
    private static final String playlistManagerPreferencesStatusKey = "STATUS";


    public Audio445017_PlaylistManager() {
        // Name given to the worker thread.
        super("Audio445017_PlaylistManager");
    }

    /**
     * Builds an intent that loads the given playlist file without checking its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio445017_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist; LOAD intents without this
        // extra get a one-day limit instead.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Results are delivered only to receivers within this process.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any load or expansion that is still in progress, unless a save is running.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null &&
                (playlistExpander.expanderState == Playlist.PlaylistExpander.ExpanderState.PENDING || playlistExpander.expanderState == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect at once
        // instead of waiting behind a running job.
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // CANCEL intents are still queued here, and onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The default is one day in milliseconds (24 × 60 × 60 × 1000).
                final long max_age_millisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist new_playlist = loadPlaylist(filename, max_age_millisecs);
                    // Checked only after loadPlaylist returns, so a cancel wins even when the load
                    // succeeded, and the loaded playlist is then not made current.
                    if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Null covers STALE, NOT_FOUND and ERROR_LOADING, and also a loader that
                        // failed or was cancelled without throwing, where the status stays
                        // LOADING; the status name in the broadcast lets receivers tell these
                        // apart.
                        if (new_playlist != null) {
                            if (new_playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static current playlist is replaced only here and after a
                                // successful expand.
                                setCurrentPlaylist(new_playlist);
                                broadcast.putExtra(FILENAME_EXTRA, filename);
                                broadcast.putExtra(PLAYLIST_ID_EXTRA, new_playlist.id);
                                localBroadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(STATUS_EXTRA, status.name());
                            broadcast.putExtra(FILENAME_EXTRA, filename);
                            localBroadcaster.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A missing or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String playlist_id = playlist.id;
                    // Missing ids stay 0, and getStringArray(0) in expandPlaylist would throw, so
                    // callers must supply all four ids.
                    final int files_res_id = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titles_res_id = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptions_res_id = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int track_types_res_id = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
                    final Playlist new_playlist;
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        new_playlist = null;
                    } else {
                        new_playlist = playlist != null ? expandPlaylist(playlist, files_res_id, titles_res_id, descriptions_res_id, track_types_res_id) : null;
                    }
                    // new_playlist is null when the cancel above was already reported, so an
                    // expander cancelled earlier in this instance does not report it again.
                    if (new_playlist != null && playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (new_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before the broadcast
                        // goes out.
                        AudioService.onPlaylistExpanded(new_playlist);
                        if (new_playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(new_playlist);
                            broadcast.putExtra(PLAYLIST_ID_EXTRA, new_playlist.id);
                            localBroadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // The save runs in the same job, so the status moves on to SAVING and
                            // then SAVED or ERROR_SAVING.
                            savePlaylist(new_playlist, filename);
                        }
                    } else if (!cancelRequested) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A null current playlist or an empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand().  Nothing to do here.
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
        Playlist loadedPlaylist = null;
        // A new loader for each load replaces the field, so cancel and onDestroy reach the one in
        // progress.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            // Try to load the playlist now.
            try {
                // Taken before loading, so the time spent reading the file is not counted as age.
                final long now_millisecs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() &&
                        playlistLoader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                    // User hasn't canceled, and loading did not fail.
                    // Check freshness if a maximum age was given.
                    final long age_millisecs = now_millisecs - playlistLoader.timestampMillis;
                    // Example: max age 86,400,000 ms and a file stamped 25 hours ago gives an age
                    // of 90,000,000 ms, which is over the limit, so the result is STALE.
                    if (max_age_millisecs > 0 && (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
                        // Ignore the playlist since it's older than the maximum age, or its timestamp lies in the future.
                        setStatus(PlaylistStatus.STALE);
                        loadedPlaylist = null;
                    } else {
                        // Just load the playlist, which should be fresh at this point.
                        loadedPlaylist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called before the static current playlist is replaced, which happens in
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                        // Note, the current playlist is only updated when the loaded broadcast is sent.
                    }
                }
            } catch (FileNotFoundException fnfe) {
                loadedPlaylist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException | IllegalArgumentException ioe) {
                // A value Playlist does not know (an enum name) makes the file unreadable too.
                ioe.printStackTrace();
                loadedPlaylist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private Playlist expandPlaylist(final Playlist playlist, final int filesResID, final int titlesResID,
                                    final int descriptionsResID, final int trackTypesResID) {
        // Expand the current playlist with the specified list of tracks.

        Playlist expandedPlaylist = null;

        Resources r = this.getResources();
        if (r != null) {
            // Replaces the field so a later cancel reaches this expander.
            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (playlistExpander != null) {
                final String[] files = r.getStringArray(filesResID);
                final String[] titles = r.getStringArray(titlesResID);
                final String[] descriptions = r.getStringArray(descriptionsResID);
                final String[] trackTypes = r.getStringArray(trackTypesResID);

                // Copies the playback index, shuffle, repeat and position so the expanded playlist
                // resumes where the old one was.
                playlistExpander.setCurrentIndex(playlist.getCurrentIndex());
                playlistExpander.defaultShuffleMode = playlist.shuffleMode;
                playlistExpander.defaultRepeatMode = playlist.repeatMode;
                playlistExpander.position = playlist.position;
                // The four arrays come from resources and are passed in parallel to addTracks.
                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }

        return expandedPlaylist;
    }


    private void savePlaylist(Playlist playlist, final String filename) {
        if (!(playlist == null || filename == null || "".equals(filename))) {
            // break trySave jumps to the error report after the block, while the return after a
            // successful save skips it.
            trySave:
            {
                setStatus(PlaylistStatus.SAVING);
                // Prepares the playlist for writing to the data output stream:
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
                        DataOutputStream dos = null;
                        try {
                            // The file sits in the app's private storage and is overwritten on
                            // each save.
                            dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                            playlistLoader.write(dos);
                            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.COMPLETED;
                        } catch (IOException ioe) {
                            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
                            // Rethrown after marking the failure, so the finally block closes the
                            // stream and the outer catch sends the error.
                            throw ioe;
                        } finally {
                            // An IOException from flush or close is caught by the outer handler
                            // and also ends in ERROR_SAVING; the stream is closed even when the
                            // flush fails.
                            if (dos != null) {
                                try {
                                    // An IOException from flush or close is caught by the outer
                                    // handler and also ends in ERROR_SAVING; the stream is closed
                                    // even when the flush fails.
                                    dos.flush();
                                } finally {
                                    dos.close();
                                }
                            }
                        }
                        setStatus(PlaylistStatus.SAVED);
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(FILENAME_EXTRA, filename);
                        localBroadcaster.sendBroadcast(broadcast);
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        // Leads to the ERROR_SAVING status and error broadcast below.
                        break trySave;
                    }
                }
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status just set, so receivers can tell which job failed and how.
        broadcast.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        localBroadcaster.sendBroadcast(broadcast);
    }

    /**
     * Gets the PlaylistStatus of the playlist.
     *
     * @return Playlist status code.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Returned when no status has ever been stored.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences(playlistManagerPreferences, MODE_PRIVATE);
        if (preferences != null && preferences.contains(playlistManagerPreferencesStatusKey)) {
            // The stored name always comes from setStatus, so valueOf gets a known enum name.
            playlistStatus = PlaylistStatus.valueOf(
                    preferences.getString(playlistManagerPreferencesStatusKey, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Sets the PlaylistStatus of the playlist.
     *
     * @param playlistStatus Playlist status code
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences preferences = getSharedPreferences(playlistManagerPreferences, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(playlistManagerPreferencesStatusKey, playlistStatus.name());
                // commit writes synchronously on the worker thread, so the status can be read back
                // as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Gets whether the playlist is being expanded, based on the stored status.
     *
     * @param ctx Context, for example from an Activity.
     * @return True if the playlist is being expanded, otherwise false.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // Reads the persisted value, not the service field, so it works without a running service.
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether the playlist is being loaded or expanded, based on the stored status.
     *
     * @param ctx Context, for example from an Activity.
     * @return True if the playlist is being loaded or expanded, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus current = readStatus(ctx);
        // True only while a job is running, because every load and expand job writes a different
        // status once it finishes.
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether the playlist is being saved or expanded, based on the stored status.
     *
     * @param ctx Context, for example from an Activity.
     * @return True if the playlist is being saved or expanded, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus current = readStatus(ctx);
        // Same rule as isLoadingOrExpanding, but for SAVING, which is also set during a save that
        // follows an expand.
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }
}
