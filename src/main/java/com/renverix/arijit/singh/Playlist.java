/*
 * Holds one list of audio tracks with its modes and current position, and moves through it in play
 * order: the item order itself, or under SHUFFLE a permutation kept in shuffleOrder. next and
 * previous turn the current index into a play-order position, step it and map it back, following
 * the repeat mode. PlaylistExpander builds a fresh list from parallel string arrays, possibly on a
 * worker thread with cancellation. PlaylistLoader writes a list as JSON to an app-private file and
 * reads it back, and the package constructor takes over a loaded list. checkState throws unless
 * called on the main thread.
 */
package com.renverix.arijit.singh;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of one list with its play order, current track and modes. A list is shared by the
 * screen and the service, so it is changed on the main thread only.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandType { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String kind;
    public String label;
    public String title;
    public String type;
    public String description;
    public String key;
    public String folder;
    public String source;
    public String ownerKey;
    public int version;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * May be null after loading a file without "items"; size() and the index checks treat null as
     * empty.
     */
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Indices into items in play order; rebuilt by playOrder whenever it is null or its length
     * differs from the item count.
     */
    public ArrayList<Integer> shuffleOrder;
    /**
     * Neither saved to JSON nor taken by the loader constructor, so a loaded list starts Stopped.
     */
    public AudioService.State state = AudioService.State.Stopped;
    /**
     * -1 means no current track; getCurrentItem returns null for any value out of range.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Takes the loader's list field by field, sharing its items and shuffleOrder lists rather than
     * copying them; the loader must hold a list, from a successful load or its constructor, or
     * this throws.
     */
    Playlist(PlaylistLoader loader, Context ctx) {
        Playlist p = loader.playlist;
        id = p.id;
        kind = p.kind;
        label = p.label;
        title = p.title;
        type = p.type;
        description = p.description;
        key = p.key;
        folder = p.folder;
        source = p.source;
        ownerKey = p.ownerKey;
        version = p.version;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        currentIndex = p.currentIndex;
    }

    /**
     * True when any configured track type parses to something other than ASSET; an empty array
     * gives false.
     */
    static boolean isExpandable(Context ctx) {
        for (String t : ctx.getResources().getStringArray(R.array.Audio574426_track_types)) {
            if (AudioItem.Type.parse(t) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are changed on the main thread only");
        }
    }

    int size() {
        return (items != null) ? items.size() : 0;
    }

    boolean isValidIndex(int i) {
        return (i >= 0) && (i < size());
    }

    AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    String getItemKey(int i) {
        AudioItem item = getItem(i);
        return (item != null) ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int i) {
        currentIndex = i;
    }

    boolean isCurrentIndex(int i) {
        // The i >= 0 test keeps -1 from matching while no track is current.
        return (i >= 0) && (i == currentIndex);
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * With 3 tracks in sequence and track 2 current, COMPLETED with repeat OFF returns -1 and
     * leaves the current index alone, while MANUAL or repeat ALL_TRACKS wraps to 0. With no
     * current track, orderPosition gives -1, so the first track in play order is chosen.
     */
    int next(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return -1;
        }
        // Repeating one track only applies when a track ends by itself; a manual skip still moves
        // on.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int pos = orderPosition(currentIndex) + 1;
        if (pos >= count) {
            if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.OFF)) {
                return -1;
            }
            pos = 0;
        }
        currentIndex = orderIndex(pos);
        return currentIndex;
    }

    int previous() {
        int count = size();
        if (count == 0) {
            return -1;
        }
        int pos = orderPosition(currentIndex);
        // The first position, or no current track at -1, wraps to the last: with 3 tracks,
        // position 0 goes to position 2. Repeat mode plays no part here.
        currentIndex = orderIndex(((pos <= 0) ? count : pos) - 1);
        return currentIndex;
    }

    /**
     * Draws a new permutation of 0..size-1 on every call, replacing the old one; currentIndex
     * still names the same item, so its position in play order changes.
     */
    void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    boolean isSameAs(Playlist o) {
        // Lists with a null id never match, not even themselves.
        return (o != null) && (id != null) && id.equals(o.id);
    }

    // Position of a track in the play order, -1 when it is not in the list.
    private int orderPosition(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // With order [2, 0, 1], item 0 sits at position 1, so next() moves to position 2, which is
        // item 1. indexOf makes this linear in the list size.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? playOrder().indexOf(index) : index;
    }

    private int orderIndex(int pos) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? playOrder().get(pos) : pos;
    }

    private ArrayList<Integer> playOrder() {
        // A shuffle order of 4 entries loaded for a list now holding 5 items is replaced by a new
        // random one.
        if ((shuffleOrder == null) || (shuffleOrder.size() != size())) {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * Builds a list from the track resource arrays: the activity makes an empty one for the
     * manager, which fills it on its worker thread.
     */
    public static class PlaylistExpander {

        public enum ExpandState { RESOURCES, QUEUED, RUNNING, CANCELLED, DONE, FAILED }

        public String id;
        public ExpandType expandType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        /**
         * Volatile since cancel may be called from another thread than the one running expand.
         */
        public volatile ExpandState state = ExpandState.QUEUED;
        public String title;
        public String type;
        public String description;
        public String key;
        private final String ownerKey;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private ArrayList<AudioItem> items;

        public PlaylistExpander(Context ctx) {
            this(null, ctx.getClass().getName());
        }

        public PlaylistExpander(String id, String ownerKey) {
            this.id = id;
            this.ownerKey = ownerKey;
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * A cancel during makeItems leaves a partial items list and the state CANCELLED, since
         * DONE is only set when no cancel is seen afterwards.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
                items = makeItems(files, titles, descriptions, types);
                if (!isCancelled()) {
                    state = ExpandState.DONE;
                }
            }
            return this;
        }

        Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.type = type;
            p.description = description;
            p.key = key;
            // ownerClassName, when set, wins over the key given to the constructor.
            p.ownerKey = (ownerClassName != null) ? ownerClassName : ownerKey;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // Expanded items win and are copied into a new list; otherwise the arrays from
            // setTracks become items now, on the calling thread; with neither, the list keeps its
            // empty default.
            if (items != null) {
                p.items = new ArrayList<>(items);
            } else if (files != null) {
                p.items = makeItems(files, titles, descriptions, types);
            }
            // A SHUFFLE list gets its order at once; currentIndex stays -1 either way.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        private ArrayList<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            ArrayList<AudioItem> list = new ArrayList<>();
            // The item count follows files alone; a cancel ends the loop early and returns what
            // was built.
            for (int i = 0; (files != null) && (i < files.length) && !isCancelled(); i++) {
                list.add(new AudioItem(files[i], at(titles, i, ""), at(descriptions, i, ""),
                        AudioItem.Type.parse(at(types, i, "file"))));
            }
            return list;
        }

        private static String at(String[] a, int i, String fallback) {
            // With titles of length 2 and i = 3 the fallback is used, as it is for a null entry.
            return ((a != null) && (i < a.length) && (a[i] != null)) ? a[i] : fallback;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files.
     */
    public static class PlaylistLoader {

        public enum LoadState { QUEUED, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * Read from the file on load, and set to the current time just before each save, so the
         * saved value is the save time.
         */
        public long timestamp;
        public volatile LoadState loadState = LoadState.QUEUED;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        /**
         * A cancel while reading keeps the new playlist but leaves the state CANCELLED instead of
         * DONE.
         */
        void load(Context ctx, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            loadState = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (InputStream in = ctx.openFileInput(filename)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
                JSONObject o = new JSONObject(text.toString());
                timestamp = o.getLong("timestamp");
                playlist = fromJson(o);
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from an unknown enum name in fromJson; both kinds
                // mark the load FAILED and are rethrown as IOException.
                loadState = LoadState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            } catch (IOException e) {
                loadState = LoadState.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                loadState = LoadState.DONE;
            }
        }

        void save(Context ctx, String filename) throws IOException {
            timestamp = System.currentTimeMillis();
            byte[] data;
            try {
                data = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException("Unwritable playlist " + filename, e);
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(data);
            }
        }

        /**
         * The play state is not written, and item types go by enum name, which fromJson reads back
         * with valueOf.
         */
        private JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("timestamp", timestamp);
            o.put("id", p.id);
            o.put("kind", p.kind);
            o.put("label", p.label);
            o.put("title", p.title);
            o.put("type", p.type);
            o.put("description", p.description);
            o.put("key", p.key);
            o.put("folder", p.folder);
            o.put("source", p.source);
            o.put("ownerKey", p.ownerKey);
            o.put("version", p.version);
            o.put("shuffleMode", p.shuffleMode.name());
            o.put("repeatMode", p.repeatMode.name());
            o.put("currentIndex", p.currentIndex);
            if (p.items != null) {
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject i = new JSONObject();
                    i.put("uri", item.uri);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("ensemble", item.ensemble);
                    i.put("composer", item.composer);
                    i.put("conductor", item.conductor);
                    i.put("type", (item.type != null) ? item.type.name() : null);
                    items.put(i);
                }
                o.put("items", items);
            }
            if (p.shuffleOrder != null) {
                o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(o, "id");
            p.kind = string(o, "kind");
            p.label = string(o, "label");
            p.title = string(o, "title");
            p.type = string(o, "type");
            p.description = string(o, "description");
            p.key = string(o, "key");
            p.folder = string(o, "folder");
            p.source = string(o, "source");
            p.ownerKey = string(o, "ownerKey");
            // version, shuffleMode, repeatMode and currentIndex are required: a missing key throws
            // JSONException, an unknown mode name IllegalArgumentException.
            p.version = o.getInt("version");
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.currentIndex = o.getInt("currentIndex");
            JSONArray items = o.optJSONArray("items");
            // Without an "items" array the list stays null rather than empty.
            p.items = null;
            if (items != null) {
                p.items = new ArrayList<>();
                for (int n = 0; n < items.length(); n++) {
                    JSONObject i = items.getJSONObject(n);
                    String typeName = string(i, "type");
                    AudioItem item = new AudioItem(string(i, "uri"), string(i, "title"), string(i, "description"),
                            (typeName != null) ? AudioItem.Type.valueOf(typeName) : null);
                    item.ensemble = string(i, "ensemble");
                    item.composer = string(i, "composer");
                    item.conductor = string(i, "conductor");
                    p.items.add(item);
                }
            }
            JSONArray order = o.optJSONArray("shuffleOrder");
            if (order != null) {
                // Kept as read even if its length no longer matches; playOrder replaces it on
                // first use.
                p.shuffleOrder = new ArrayList<>();
                for (int n = 0; n < order.length(); n++) {
                    p.shuffleOrder.add(order.getInt(n));
                }
            }
            return p;
        }

        // A null string is written as an absent key.
        private static String string(JSONObject o, String name) throws JSONException {
            // isNull is true both for a missing key and for a JSON null.
            return o.isNull(name) ? null : o.getString(name);
        }
    }
}
