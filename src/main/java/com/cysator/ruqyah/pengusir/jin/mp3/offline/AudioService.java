/*
 * Plays one track at a time from a Playlist through a MediaPlayer. Control arrives as start
 * actions (play, pause, stop, previous, next) through onStartCommand and as direct calls from
 * bound clients. Every change of state, track, title or seek position is announced by a local
 * broadcast with CATEGORY_DEFAULT. Each new track gets a fresh MediaPlayer prepared
 * asynchronously, and the listener callbacks move the state from Preparing to Playing or Paused,
 * advance on completion, or stop on error. The state is mirrored into the held playlist, and a
 * static instance reference lets onPlaylistLoaded swap in a reloaded playlist.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it is handed with a MediaPlayer and reports its state through local
 * broadcasts. Clients start it with the actions below and bind to it for queries.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Actions, extras and broadcasts share this prefix; for example, the play action is the prefix
     * plus "audio.action.PLAY".
     */
    private static final String PREFIX = "com.cysator.ruqyah.pengusir.jin.mp3.offline.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";

    // The running instance, so that the playlist manager can keep its playlist in step.
    private static AudioService instance;

    /**
     * The index played by setAutoPlay; the service never changes it itself.
     */
    public int startIndex;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * pauseWhenPrepared is cleared for each new track, so a pause applies only to the track that
     * was preparing.
     */
    private boolean streaming, pauseWhenPrepared;
    /**
     * Starts Stopped, so position and duration report -1 until a track is prepared.
     */
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public void onCreate() {
        super.onCreate();
        // Android runs at most one instance of a service per process, so a static reference stands
        // for the running service until onDestroy clears it.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Releases the player so its native resources go with the service.
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches nothing, so the call just returns.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // A pause while the track prepares leaves it paused once it is prepared.
            pauseWhenPrepared = state == PlaybackState.Preparing;
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                // play(int) does nothing when the returned index has no item.
                play(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                play(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        // Not sticky, so the system does not restart the service after the process is killed.
        return START_NOT_STICKY;
    }

    // A PLAY that names another playlist than the one held first sends that playlist's load
    // intent and plays the index once its manager reports the playlist loaded.
    private void play(Intent intent) {
        // A negative or missing index becomes 0.
        final int index = Math.max(0, intent.getIntExtra(EXTRA + "TRACK_INDEX", 0));
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // If any part of the load request is missing, or the id equals the held playlist's, the
        // index plays straight from the current playlist.
        if (id == null || prefix == null || load == null || playlist != null && id.equals(playlist.playlistId)) {
            play(index);
            return;
        }
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // The receiver is one-shot: it unregisters on the first loaded broadcast and takes
                // whatever playlist the manager holds at that moment.
                lbm.unregisterReceiver(this);
                setPlaylist(Audio445017_PlaylistManager.getCurrentPlaylist());
                play(index);
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        lbm.registerReceiver(receiver, filter);
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent can bring no broadcast, so the receiver is dropped and
            // nothing plays.
            lbm.unregisterReceiver(receiver);
        }
    }

    // Resumes a paused track at that index, otherwise prepares the track anew; an invalid index
    // does nothing.
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The playlist's current index moves even when the call only resumes.
        playlist.setCurrentIndex(index);
        // For example, pausing track 3 and playing index 3 again continues from the paused
        // position, while any other index starts over.
        if (state == PlaybackState.Paused && AudioItem.isSameTrack(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released before a new one is made, so only one MediaPlayer exists at a
        // time.
        release();
        currentItem = item;
        streaming = item.isRemote();
        pauseWhenPrepared = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is broadcast before the track broadcasts and before prepareAsync, so listeners
        // see it even when preparation fails at once.
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
        try {
            if (item.isAsset()) {
                // Asset tracks are opened relative to the playlist folder, as the screen does.
                String folder = playlist.folder;
                // For example, folder "music" and uri "a.mp3" open "music/a.mp3", while a null or
                // empty folder opens "a.mp3". The descriptor may be closed once setDataSource
                // returns.
                try (AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            // An open or data-source failure takes the same path as a player error: stop, then an
            // error broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Without start, the prepared player stays at its beginning in Paused, so a later play of
        // the same index resumes it.
        if (pauseWhenPrepared) {
            setState(PlaybackState.Paused);
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    // Playlist.next follows the shuffle order and the repeat mode; -1 means nothing follows.
    @Override
    public void onCompletion(MediaPlayer mp) {
        int index = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (index != -1) {
            play(index);
        } else {
            stop();
        }
    }

    // Stopped goes out first, since the screen clears the title on it and then shows the error.
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track)));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // The empty now-playing text makes the screen show its no-track text.
    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
    }

    private void release() {
        if (player != null) {
            // The field is nulled so hasTrack and later calls see no player.
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so anything holding the playlist can read the state.
            playlist.playbackState = newState;
        }
        // The state travels as its enum name, for example "Paused".
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    // Called on the playlist manager's worker thread. A running service holding a playlist of the
    // same identity takes the new one, at the index of the track it has.
    static void onPlaylistLoaded(Playlist newPlaylist) {
        // The static field is read once into a local, since onDestroy can clear it on the main
        // thread meanwhile.
        AudioService service = instance;
        if (service != null && newPlaylist.isSameAs(service.playlist)) {
            // The first track matching the current one by normalized uri becomes current; without
            // a match, the new playlist keeps its own index.
            for (int i = 0; service.currentItem != null && i < newPlaylist.size(); i++) {
                if (AudioItem.isSameTrack(service.currentItem, newPlaylist.getItem(i))) {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
            newPlaylist.playbackState = service.state;
            service.playlist = newPlaylist;
        }
    }

    static void onPlaylistExpanded(Playlist newPlaylist) {
        // An expanded playlist is handled exactly like a newly loaded one.
        onPlaylistLoaded(newPlaylist);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    // Auto-play starts the track at startIndex.
    public void setAutoPlay(boolean autoPlay) {
        if (autoPlay) {
            // false has no effect; it does not stop playback.
            play(startIndex);
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    // Milliseconds, or -1 while no track is prepared.
    public int getPosition() {
        // For example, while Preparing this gives -1 even though a player already exists.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            // Seeks are ignored until prepared, and the broadcast reports the requested ms, not
            // where the player settles.
            player.seekTo(ms);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        }
    }

    public boolean hasTrack() {
        // True as soon as a player exists, including while Preparing.
        return player != null;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist, the mode is dropped rather than kept for the next one.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getDefaultShuffleMode() {
        // Falls back to SEQUENTIAL when there is no playlist or it has no default.
        return playlist != null && playlist.defaultShuffleMode != null ? playlist.defaultShuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getDefaultRepeatMode() {
        return playlist != null && playlist.defaultRepeatMode != null ? playlist.defaultRepeatMode : Playlist.RepeatMode.OFF;
    }
}
