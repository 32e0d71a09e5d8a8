/*
 * Holds an ordered track list with a current index and picks the next track under the shuffle and
 * repeat rules. New playlists come from PlaylistExpander: a worker thread calls addTracks, another
 * thread may cancel, and build then copies the collected fields into a Playlist.
 * PlaylistLoader.write serialises a Playlist to one JSON object. load reads such a file back into
 * the loader, after which the Playlist(loader, context) constructor rebuilds the object from that
 * JSON. next, previous and move update currentIndex in place.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, shuffle and repeat modes. Built by PlaylistExpander,
 * saved and read back as JSON by PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandPolicy { AUTOMATIC }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id, name, playlistId, folder;
    public ShuffleMode shuffleMode, defaultShuffleMode;
    public RepeatMode repeatMode, defaultRepeatMode;
    public ExpandPolicy expandPolicy;
    public PlaylistExpander.ExpanderState expanderState;
    public long lastLoaded, createdAt;
    public int position;
    public List<AudioItem> items;
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no track is chosen. next() from -1 starts at the first track, or at the first entry
     * of shuffleOrder.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Rebuilds the playlist that the loader has read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Requires a loader whose load() has succeeded; while json is still null this line throws
        // NullPointerException. Missing keys give null strings and enums, 0 for the longs and
        // position, and -1 for currentIndex.
        JSONObject o = loader.json;
        id = str(o, "id");
        name = str(o, "name");
        playlistId = str(o, "playlistId");
        folder = str(o, "folder");
        shuffleMode = enumOf(ShuffleMode.class, str(o, "shuffleMode"));
        defaultShuffleMode = enumOf(ShuffleMode.class, str(o, "defaultShuffleMode"));
        repeatMode = enumOf(RepeatMode.class, str(o, "repeatMode"));
        defaultRepeatMode = enumOf(RepeatMode.class, str(o, "defaultRepeatMode"));
        expandPolicy = enumOf(ExpandPolicy.class, str(o, "expandPolicy"));
        expanderState = enumOf(PlaylistExpander.ExpanderState.class, str(o, "expanderState"));
        lastLoaded = o.optLong("lastLoaded");
        createdAt = o.optLong("createdAt");
        position = o.optInt("position");
        currentIndex = o.optInt("currentIndex", -1);
        // Without an items array, items stays null and size() reports 0.
        JSONArray a = o.optJSONArray("items");
        if (a != null) {
            items = new ArrayList<AudioItem>(a.length());
            for (int i = 0; i < a.length(); i++) {
                JSONObject it = a.optJSONObject(i);
                // Each field comes back through str, so a field the writer left out because it was
                // null is null again here.
                items.add(new AudioItem(str(it, "uri"), str(it, "title"), str(it, "description"), str(it, "artist"),
                        str(it, "album"), str(it, "year"), enumOf(AudioItem.Type.class, str(it, "type"))));
            }
        }
        // shuffleOrder stays null when absent; move() rebuilds it on demand in SHUFFLE mode.
        a = o.optJSONArray("shuffleOrder");
        if (a != null) {
            shuffleOrder = new ArrayList<Integer>(a.length());
            for (int i = 0; i < a.length(); i++) {
                shuffleOrder.add(a.optInt(i));
            }
        }
    }

    /**
     * isNull is true both for an absent key and for an explicit JSON null, so both give null
     * instead of whatever optString would return.
     */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    /**
     * A null name gives null. A name with no matching constant makes Enum.valueOf throw
     * IllegalArgumentException, which fails the whole constructor.
     */
    static <E extends Enum<E>> E enumOf(Class<E> type, String name) {
        return name != null ? Enum.valueOf(type, name) : null;
    }

    /**
     * A playlist without items counts as empty, so index checks and getItem on it return false or
     * null.
     */
    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isPlayableAt(int index) {
        String uri = getUri(index);
        return uri != null && uri.length() > 0;
    }

    /**
     * Under ONE_TRACK, only an automatic advance after a track ends replays the same track; a
     * MANUAL skip moves on as in any other mode. The replay also needs a valid current index, so
     * with -1 it falls through to move(1).
     */
    public int next(AdvanceReason reason) {
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        return move(1);
    }

    public int previous() {
        return move(-1);
    }

    // Steps through shuffleOrder in SHUFFLE, else through the list. Only ALL_TRACKS wraps: otherwise
    // next() past the last track returns -1 and keeps the current index, and previous() stays on the first.
    private int move(int step) {
        // An empty playlist gives -1 in every mode and leaves currentIndex unchanged.
        int n = size();
        if (n == 0) {
            return -1;
        }
        List<Integer> order = null;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // An order of the wrong length, for example after items grew from 3 to 4, is rebuilt,
            // which also discards the previous shuffle sequence.
            if (shuffleOrder == null || shuffleOrder.size() != n) {
                reshuffle();
            }
            order = shuffleOrder;
        }
        // In SHUFFLE the step counts shuffle positions. With shuffleOrder [2, 0, 1] and
        // currentIndex 0, indexOf gives 1, pos becomes 2, and the new index is order.get(2) = 1. A
        // currentIndex of -1 is not in the order, so indexOf gives -1 and the step starts before
        // position 0.
        int pos = (order != null ? order.indexOf(currentIndex) : currentIndex) + step;
        // With 3 tracks in order and currentIndex 2, next gives pos 3: ALL_TRACKS wraps to 0. With
        // currentIndex 0, previous gives pos -1: ALL_TRACKS goes to 2.
        if (pos < 0 || pos >= n) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                pos = step > 0 ? 0 : n - 1;
            } else if (step > 0) {
                return -1;
            } else {
                pos = 0;
            }
        }
        // The result is always a track index, never a shuffle position, so callers can pass it
        // straight to getItem.
        currentIndex = order != null ? order.get(pos) : pos;
        return currentIndex;
    }

    /**
     * Every index from 0 to size()-1 appears exactly once, in a random order from
     * Collections.shuffle. An empty playlist gets an empty order.
     */
    public void reshuffle() {
        shuffleOrder = new ArrayList<Integer>(size());
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Identity is the pair playlistId and id. Two playlists with both fields null count as the
     * same, and name and items are not compared.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && PlaylistComparer.isEqual(playlistId, other.playlistId) && PlaylistComparer.isEqual(id, other.id);
    }

    // Playlists hold no shared state to cross-check, so there is nothing to do here.
    public static void checkConsistency() {
    }

    /**
     * A screen's playlist is saved as its class's simple name + "_playlist.json" in the app's files.
     */
    public static boolean hasSavedPlaylist(Context context) {
        // The name comes from the runtime class of the context, so each context class has its own
        // file. PlaylistExpander(Context) records the fully qualified class name instead.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    /**
     * Collects the fields of a new playlist; addTracks fills the items from the track arrays.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, CANCELLED, DONE }

        public String id, name, playlistId, folder;
        public List<AudioItem> items;
        public ExpandPolicy expandPolicy;
        public ShuffleMode defaultShuffleMode;
        public RepeatMode defaultRepeatMode;
        public long createdAt;
        public int position;
        // Written by cancel() on the main thread while addTracks runs on a worker thread.
        public volatile ExpanderState expanderState = ExpanderState.PENDING;
        private int currentIndex = -1;

        public PlaylistExpander(Context context) {
            // Only playlistId is set here. id and name stay null, so isSameAs compares such
            // playlists by playlistId and null ids.
            playlistId = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void setCurrentIndex(int index) {
            currentIndex = index;
        }

        /**
         * Makes one item per track, as Audio445017.onCreate does. The arrays must have the same
         * length, or items stays null. A cancel stops it and leaves the state CANCELLED.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the call leaves state CANCELLED and any previous items untouched.
            if (isCancelled()) {
                return this;
            }
            expanderState = ExpanderState.RUNNING;
            // Earlier items are cleared first, so mismatched or null arrays end with items null
            // rather than the results of a previous call.
            items = null;
            // With lengths 3, 3, 2 and 3 nothing is added, yet the state still ends DONE with
            // createdAt set.
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                items = new ArrayList<AudioItem>(files.length);
                for (int i = 0; i < files.length; i++) {
                    // A cancel in the middle returns with the items made so far, createdAt
                    // unchanged and state CANCELLED.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.fileName = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for a type string that names no
                    // AudioItem.Type constant. That leaves the state RUNNING and items partly
                    // filled.
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            createdAt = System.currentTimeMillis();
            expanderState = ExpanderState.DONE;
            return this;
        }

        /**
         * Can run before addTracks; items and expanderState then keep their initial null and
         * PENDING.
         */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.playlistId = playlistId;
            p.folder = folder;
            // Assigns the same list object, so later changes through the expander's items are seen
            // by the playlist too.
            p.items = items;
            p.expandPolicy = expandPolicy;
            p.expanderState = expanderState;
            // The current modes start equal to the defaults. A null default leaves shuffleMode
            // null, which move() treats as sequential.
            p.shuffleMode = p.defaultShuffleMode = defaultShuffleMode;
            p.repeatMode = p.defaultRepeatMode = defaultRepeatMode;
            p.lastLoaded = System.currentTimeMillis();
            // A createdAt of 0, as when addTracks never reached its end, falls back to the build
            // time.
            p.createdAt = createdAt != 0 ? createdAt : p.lastLoaded;
            p.position = position;
            p.currentIndex = currentIndex;
            // A fresh shuffle order is made only here; sequential playlists keep shuffleOrder
            // null.
            if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                p.reshuffle();
            }
            return p;
        }

        public void cancel() {
            expanderState = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return expanderState == ExpanderState.CANCELLED;
        }
    }

    /**
     * Writes a playlist as JSON, stamped with the time written, and reads such a file back.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        // Set to CANCELLED from the main thread while the worker thread loads or saves.
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Set by load from the file and by write to the moment of writing; 0 before either.
         */
        public long timestampMillis;
        /**
         * write needs this, so only a loader made with the Playlist constructor can write.
         */
        private Playlist playlist;
        /**
         * Assigned only after a file has parsed and carried timestampMillis; the Playlist(loader,
         * context) constructor reads it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads filename from the app's files; FileNotFoundException when it is missing, IOException
         * when it is not a saved playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads until end of file, collecting the whole file in memory before parsing.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject o = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws when the key is missing, so JSON without timestampMillis is
                // rejected before json is assigned.
                timestampMillis = o.getLong("timestampMillis");
                json = o;
            } catch (JSONException e) {
                // Wrapping keeps IOException as load's only checked failure, so one catch covers
                // missing, unreadable and malformed files.
                throw new IOException(e);
            } finally {
                // A CANCELLED written by another thread during the read is kept. Otherwise the
                // outcome depends on whether json has been assigned.
                if (state == LoaderState.RUNNING) {
                    state = json != null ? LoaderState.COMPLETED : LoaderState.FAILED;
                }
            }
        }

        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            // Stamped first, so after a successful write the value in the file equals this field.
            timestampMillis = System.currentTimeMillis();
            try {
                // A null item list is written as no items key at all, and the reader then leaves
                // items null.
                JSONArray items = p.items != null ? new JSONArray() : null;
                if (items != null) {
                    for (AudioItem it : p.items) {
                        // A null value leaves its key out; enums are written by name.
                        items.put(new JSONObject().put("uri", it.uri).put("title", it.title)
                                .put("description", it.description).put("artist", it.artist)
                                .put("album", it.album).put("year", it.year).put("type", it.type));
                    }
                }
                JSONObject o = new JSONObject().put("timestampMillis", timestampMillis)
                        .put("id", p.id).put("name", p.name).put("playlistId", p.playlistId).put("folder", p.folder)
                        .put("shuffleMode", p.shuffleMode).put("defaultShuffleMode", p.defaultShuffleMode)
                        .put("repeatMode", p.repeatMode).put("defaultRepeatMode", p.defaultRepeatMode)
                        .put("expandPolicy", p.expandPolicy).put("expanderState", p.expanderState)
                        .put("lastLoaded", p.lastLoaded).put("createdAt", p.createdAt)
                        .put("position", p.position).put("currentIndex", p.currentIndex).put("items", items)
                        .put("shuffleOrder", p.shuffleOrder != null ? new JSONArray(p.shuffleOrder) : null);
                // Writes raw UTF-8 bytes with no length prefix, so the file must hold only this
                // object for load to parse it. The stream is neither flushed nor closed here.
                out.write(o.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }
}
