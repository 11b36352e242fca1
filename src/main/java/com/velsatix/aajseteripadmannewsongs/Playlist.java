/*
 * Holds an ordered list of AudioItems with a current index and navigation rules: next and previous
 * walk either the item order or, with SHUFFLE and a play order, the shuffled permutation, wrapping
 * by repeat mode. PlaylistBuilder and PlaylistExpander create playlists from four parallel arrays
 * (file, title, description, type per track). PlaylistLoader writes one as JSON and reads it back,
 * and the loading constructor copies what was read into a new Playlist. currentIndex always
 * indexes items, never playOrder.
 */
package com.velsatix.aajseteripadmannewsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * A list of tracks with a current track, a playback order and a repeat mode. Built from the
 * track resource arrays by a {@link PlaylistBuilder} or a {@link PlaylistExpander}, saved and
 * loaded as JSON by a {@link PlaylistLoader}.
 */
public class Playlist {

    public enum UpdateMode { AUTOMATIC, MANUAL }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: a user's request, or the current track ended by itself. */
    public enum PlaylistTrigger { MANUAL, TRACK_COMPLETED }

    public String id;
    public String title;
    /** Part of the playlist name before its last '/'; assets are looked up under it. */
    public String folder;
    public PlaylistBuilder.Source source;
    public UpdateMode updateMode;
    public int version;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indices, null until shuffled. */
    public ArrayList<Integer> playOrder;
    public PlaybackOrder playbackOrder;
    public RepeatMode repeatMode;
    /**
     * Neither saved by the loader nor copied by the loading constructor, so a loaded playlist
     * starts Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * The builder sets this from playbackOrder; navigation itself looks only at playbackOrder and
     * playOrder.
     */
    public boolean shuffle;
    public boolean autoPlay;
    public boolean repeat;
    public int startIndex;

    /**
     * -1 means no current track; setCurrentIndex does not check the range, and getCurrentItem
     * gives null for an out-of-range value.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** Rebuilds the playlist that the loader read from its file. */
    public Playlist(PlaylistLoader loader, Context context) {
        // Takes the loader's result directly; items and playOrder are shared with it, not copied.
        final Playlist read = loader.playlist;
        id = read.id;
        title = read.title;
        folder = read.folder;
        source = read.source;
        updateMode = read.updateMode;
        version = read.version;
        items = read.items;
        playOrder = read.playOrder;
        playbackOrder = read.playbackOrder;
        repeatMode = read.repeatMode;
        shuffle = read.shuffle;
        autoPlay = read.autoPlay;
        repeat = read.repeat;
        startIndex = read.startIndex;
        currentIndex = read.currentIndex;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** @return the item at index, or null if the index is not valid */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** @return the index of the current track, -1 when there is none */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * SHUFFLE with playOrder still null falls back to item order.
     */
    private boolean followsPlayOrder() {
        return playbackOrder == PlaybackOrder.SHUFFLE && playOrder != null;
    }

    /** The position of the current track in the playback order, -1 when there is none. */
    private int currentPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        // In shuffle order the position is found by searching playOrder, e.g. playOrder [2, 0, 1]
        // with currentIndex 0 gives position 1.
        return followsPlayOrder() ? playOrder.indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(int position) {
        return followsPlayOrder() ? playOrder.get(position) : position;
    }

    /**
     * Moves to the next track in the playback order. ONE_TRACK keeps the current track when it
     * ended by itself; ALL_TRACKS (and ONE_TRACK on a manual move) wraps to the first.
     *
     * @return false, leaving the current index unchanged, when there is no next track
     */
    public boolean next(PlaylistTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // With no valid current track, even a completed track under ONE_TRACK falls through to a
        // normal move.
        if (repeatMode == RepeatMode.ONE_TRACK && trigger == PlaylistTrigger.TRACK_COMPLETED
                && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track the position is -1, so next goes to the first of the order.
        // Example: playOrder [2, 0, 1], currentIndex 0 gives position 2, so currentIndex becomes
        // 1.
        int position = currentPosition() + 1;
        // At the end, e.g. 3 items at position 2 give 3: OFF returns false, either repeat mode
        // wraps to 0.
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.ALL_TRACKS || repeatMode == RepeatMode.ONE_TRACK) {
                position = 0;
            } else {
                return false;
            }
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Mirror of {@link #next} on a manual move: wraps to the last track unless repeat is OFF. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From no current track this gives -2, so previous goes to the last track when repeating
        // and returns false under OFF.
        int position = currentPosition() - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.ALL_TRACKS || repeatMode == RepeatMode.ONE_TRACK) {
                position = items.size() - 1;
            } else {
                return false;
            }
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Makes a new random playback order of all items. */
    public void shuffle() {
        // Fills 0 to size-1 and permutes it, e.g. 3 items give a random order of 0, 1 and 2.
        final ArrayList<Integer> order = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        playOrder = order;
    }

    /** True when other is the same playlist (same id), even if it is another copy. */
    public boolean matches(Playlist other) {
        // Two playlists with null ids also match.
        return other != null && Objects.equals(id, other.id);
    }

    /** True when a shipped track must be fetched from a remote URL. */
    public static boolean isExpandable(Context context) {
        // Scans the shipped file entries; one remote URL is enough to return true.
        for (String file : context.getResources().getStringArray(R.array.Audio234447_track_files)) {
            if (AudioItem.isRemoteUrl(file)) {
                return true;
            }
        }
        return false;
    }

    public static void prepareForSync() {
        // Nothing to prepare: playlists are plain objects compared field by field on the main thread.
    }

    private static String folderOf(String name) {
        if (name == null) {
            return null;
        }
        final int slash = name.lastIndexOf('/');
        // E.g. "music/hits/Top" gives "music/hits"; a name without '/' gives null.
        return slash >= 0 ? name.substring(0, slash) : null;
    }

    private static AudioItem makeItem(String[] files, String[] titles, String[] descriptions,
                                      String[] types, int index) {
        // All four arrays are read at the same index, so each must be at least as long as files.
        return new AudioItem(files[index], titles[index], descriptions[index],
                AudioItem.TrackType.fromString(types[index]));
    }

    /** Builds a playlist from a name and the track resource arrays. */
    public static class PlaylistBuilder {

        public enum Source { RESOURCES, FILE }

        public String name;
        public String id;
        public UpdateMode updateMode;
        public PlaybackOrder playbackOrder;
        public RepeatMode repeatMode;
        public Source source;

        private final ArrayList<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        /** One item per entry of the four parallel arrays. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any tracks set earlier.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(makeItem(files, titles, descriptions, types, i));
            }
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = name;
            playlist.folder = folderOf(name);
            playlist.source = source;
            playlist.updateMode = updateMode;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            // Copied so a later setTracks, which clears the builder's list, does not change a
            // built playlist.
            playlist.items = new ArrayList<>(items);
            // A SHUFFLE playlist gets its random order at build time; other orders keep playOrder
            // null.
            playlist.shuffle = playbackOrder == PlaybackOrder.SHUFFLE;
            if (playlist.shuffle) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist to, and reads one from, a private file holding JSON text: the save time
     * ("timestamp"), the playlist's fields and its items.
     */
    public static class PlaylistLoader {

        public enum LoadState { CREATED, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

        /**
         * Public and volatile, so another thread may set CANCELLED while load runs; load checks it
         * after reading and before publishing.
         */
        public volatile LoadState state = LoadState.CREATED;
        /** When the file was saved (milliseconds since the epoch). */
        public long timestamp;

        /** The playlist to write, or the one read by load(). */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** Writes the playlist as JSON text, stamped with the current time. */
        public void write(DataOutputStream stream) throws IOException {
            // The stamp is taken at write time and kept in timestamp as well as in the file.
            timestamp = System.currentTimeMillis();
            try {
                final JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                // Enums are written by name; a null field drops its key, since org.json removes a
                // key put with null, and load reads the missing key back as null.
                json.put("source", nameOf(playlist.source));
                json.put("updateMode", nameOf(playlist.updateMode));
                json.put("version", playlist.version);
                json.put("playbackOrder", nameOf(playlist.playbackOrder));
                json.put("repeatMode", nameOf(playlist.repeatMode));
                json.put("shuffle", playlist.shuffle);
                json.put("autoPlay", playlist.autoPlay);
                json.put("repeat", playlist.repeat);
                json.put("startIndex", playlist.startIndex);
                json.put("currentIndex", playlist.currentIndex);
                if (playlist.playOrder != null) {
                    // Stored only when present, so load leaves playOrder null for an unshuffled
                    // playlist.
                    json.put("playOrder", new JSONArray(playlist.playOrder));
                }
                final JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    final JSONObject jitem = new JSONObject();
                    jitem.put("url", item.url);
                    jitem.put("title", item.title);
                    jitem.put("description", item.description);
                    jitem.put("artist", item.artist);
                    jitem.put("album", item.album);
                    jitem.put("year", item.year);
                    jitem.put("trackType", item.trackType.name());
                    items.put(jitem);
                }
                json.put("items", items);
                // Written as bare UTF-8 bytes with no length prefix, and load parses the whole
                // file as one JSON text.
                stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // JSON failures are rethrown as IOException, so callers handle one exception type.
                throw new IOException(e);
            }
        }

        /**
         * Reads the playlist saved in the given private file.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if the file cannot be read or holds no valid playlist
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is buffered before parsing; a missing file or read error sets ERROR
            // and is rethrown.
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            }
            // A cancel during reading skips parsing, leaving state CANCELLED and the previous
            // playlist in place.
            if (isCancelled()) {
                return;
            }
            final Playlist read = new Playlist();
            final long savedAt;
            try {
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp, version, the three flags, startIndex, currentIndex, items and each
                // trackType are required; the other keys may be missing.
                savedAt = json.getLong("timestamp");
                read.id = json.optString("id", null);
                read.title = json.optString("title", null);
                read.folder = json.optString("folder", null);
                read.source = enumOf(PlaylistBuilder.Source.class, json.optString("source", null));
                read.updateMode = enumOf(UpdateMode.class, json.optString("updateMode", null));
                read.version = json.getInt("version");
                read.playbackOrder = enumOf(PlaybackOrder.class, json.optString("playbackOrder", null));
                read.repeatMode = enumOf(RepeatMode.class, json.optString("repeatMode", null));
                read.shuffle = json.getBoolean("shuffle");
                read.autoPlay = json.getBoolean("autoPlay");
                read.repeat = json.getBoolean("repeat");
                read.startIndex = json.getInt("startIndex");
                read.currentIndex = json.getInt("currentIndex");
                final JSONArray order = json.optJSONArray("playOrder");
                if (order != null) {
                    read.playOrder = new ArrayList<>(order.length());
                    for (int i = 0; i < order.length(); i++) {
                        read.playOrder.add(order.getInt(i));
                    }
                }
                final JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject jitem = items.getJSONObject(i);
                    final AudioItem item = new AudioItem(jitem.optString("url", null),
                            jitem.optString("title", null), jitem.optString("description", null),
                            AudioItem.TrackType.valueOf(jitem.getString("trackType")));
                    item.artist = jitem.optString("artist", null);
                    item.album = jitem.optString("album", null);
                    item.year = jitem.optString("year", null);
                    read.items.add(item);
                }
            } catch (JSONException | IllegalArgumentException e) {
                // An unknown enum name from enumOf or TrackType.valueOf is treated like malformed
                // JSON.
                state = LoadState.ERROR;
                throw new IOException("Bad playlist file " + filename, e);
            }
            // Results are published only if no cancel came during parsing, so a cancelled loader
            // never exposes a half-read playlist.
            if (!isCancelled()) {
                timestamp = savedAt;
                playlist = read;
                state = LoadState.LOADED;
            }
        }

        private static String nameOf(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        private static <E extends Enum<E>> E enumOf(Class<E> type, String name) {
            // Enum.valueOf throws IllegalArgumentException for an unknown name, which load turns
            // into IOException.
            return name != null ? Enum.valueOf(type, name) : null;
        }
    }

    /**
     * Expands a playlist from the four track arrays. The settings copied from the playlist it
     * replaces (shuffle, autoPlay, repeat, startIndex) are set on the expander before expand();
     * with shuffle set, the result gets a new shuffled play order.
     */
    public static class PlaylistExpander {

        public enum ExpandState { CREATED, EXPANDING, EXPANDED, CANCELLED, ERROR }

        /**
         * volatile so cancel() from another thread is seen by a running expand().
         */
        public volatile ExpandState state = ExpandState.CREATED;
        public boolean shuffle;
        public boolean autoPlay;
        public boolean repeat;
        public int startIndex;

        private final String id;
        private final String title;
        private Playlist playlist;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * Builds the playlist, one item per entry; stops when cancelled. The arrays must be
         * parallel: arrays of unequal length end in the ERROR state.
         *
         * @return this expander, whose getPlaylist() gives the result
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = ExpandState.EXPANDING;
            // Checked before any item is built, e.g. 5 files with 4 titles end in ERROR with no
            // playlist.
            if (titles.length != files.length || descriptions.length != files.length
                    || types.length != files.length) {
                state = ExpandState.ERROR;
                return this;
            }
            final Playlist result = new Playlist();
            result.id = id;
            result.title = title;
            result.folder = folderOf(title);
            result.shuffle = shuffle;
            result.autoPlay = autoPlay;
            result.repeat = repeat;
            result.startIndex = startIndex;
            for (int i = 0; i < files.length; i++) {
                // Checked before each item, so a cancelled expansion stops early and never assigns
                // playlist.
                if (isCancelled()) {
                    return this;
                }
                result.items.add(makeItem(files, titles, descriptions, types, i));
            }
            if (shuffle) {
                result.shuffle();
            }
            // Assigned even if a cancel arrives now; getPlaylist still hides it because it checks
            // the state on every call.
            playlist = result;
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
            }
            return this;
        }

        /** @return the expanded playlist, or null if it was not expanded or was cancelled */
        public Playlist getPlaylist() {
            // Also null before expand, after ERROR, or after a cancel at any time, even one made
            // after expansion completed.
            return isCancelled() ? null : playlist;
        }
    }
}
