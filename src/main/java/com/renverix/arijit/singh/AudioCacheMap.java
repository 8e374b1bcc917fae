package com.renverix.arijit.singh;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The cached tracks by uri, least recently used first. Past maxSize the eldest item is dropped
 * and its file deleted. The loader, saver and updater use it on their worker threads, so every
 * access is synchronized; the status listener is called outside the lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean result);
    }

    /** Holds nothing: with a size of 0 every item is dropped as soon as it is added. */
    public static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    public CacheController.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order (true): every get or put moves the entry to the end. Even reads such as
        // getStatus reorder the map, which is one reason every access takes the lock.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each new uri is added. With maxSize 3, the fourth uri evicts the
                // least recently used one and deletes its file.
                if (size() <= maxSize) {
                    return false;
                }
                // This also runs inside read and mergeFrom, so loading more than maxSize items
                // deletes the files of the eldest ones. It runs while the lock is held.
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(String uri, CacheItem item) {
        // An item with no file name, or whose file is already gone, deletes nothing and gets no
        // listener call.
        if (item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            if (file.exists()) {
                boolean result = file.delete();
                // The public field is read once into a local, so a change between the null check
                // and the call cannot lead to a call on null.
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(uri, file.getPath(), result);
                }
            }
        }
    }

    /** The item of the uri, added when missing. */
    private CacheItem obtain(String uri) {
        // The caller must hold the lock. Adding an item can evict the eldest one.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void reportStatus(String uri, CacheItem.Status status) {
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            obtain(uri).status = status;
        }
        reportStatus(uri, status);
    }

    public void setProgressStatus(String uri, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.progress = progress;
            item.status = status;
        }
        reportStatus(uri, status);
    }

    /**
     * Sets progress only, so no status is reported.
     */
    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /**
     * Gives NONE for an unknown uri. The lookup still counts as a use for the eviction order.
     */
    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /** Sets the cached flag. */
    public synchronized void setFlag(String uri, boolean cached) {
        obtain(uri).cached = cached;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        // A cached item counts as downloaded whatever its status.
        return item != null && (item.cached || item.status == CacheItem.Status.DOWNLOADED);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri is not added here, unlike with the setters.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String uri) {
        // Unlike get, containsKey leaves the access order alone.
        return items.containsKey(uri);
    }

    /** Stores the name of the item's file in the cache directory. */
    public synchronized void setPath(String uri, String fileName) {
        // null is stored as "", which getPath and deleteFile treat as having no file.
        obtain(uri).fileName = fileName != null ? fileName : "";
    }

    /** The full path of the item's file, "" without one. */
    public synchronized String getPath(String uri) {
        String fileName = getFileName(uri);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    /**
     * A stable, file-system-safe name for the uri: a hash of it plus the extension of its last
     * path segment, e.g. "http://host/a/tone.wav?x=1" gives "3f2c...e1.wav".
     */
    public String createFileName(String uri) {
        // Android's default charset is always UTF-8, so the name does not change between runs.
        String name = UUID.nameUUIDFromBytes(uri.getBytes()).toString().replace("-", "");
        String path = uri.replaceFirst("[?#].*$", "");
        int dot = path.lastIndexOf('.');
        String extension = dot > path.lastIndexOf('/') ? path.substring(dot).toLowerCase(Locale.US) : "";
        // The extension must be 1 to 5 lower-case letters or digits. ".mpeg4x" fails that test and
        // gives the bare hash.
        return extension.matches("\\.[a-z0-9]{1,5}") ? name + extension : name;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.renverix.arijit.singh/files/audio_cache").getPath();
    }

    /** Adds the other map's items that this one lacks, and takes its cached items over uncached ones. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock before this one is locked. The two locks are
        // never held together, so two maps merging into each other cannot deadlock.
        LinkedHashMap<String, CacheItem> others = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // Copies are made so that items are never shared between the two maps.
                others.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // A missing uri is added. An existing one is replaced only when the other copy is
                // cached and this one is not. New uris can evict the eldest items.
                if (mine == null || (!mine.cached && entry.getValue().cached)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem result = new CacheItem();
        result.cached = item.cached;
        result.status = item.status;
        result.fileName = item.fileName;
        result.progress = item.progress;
        return result;
    }

    /** Replaces the items with those of the file; FileNotFoundException when it is absent. */
    public void read(File file) throws IOException {
        // For a missing file length() is 0 and FileInputStream throws FileNotFoundException, which
        // the loader reports apart from other errors.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        try {
            JSONArray array = new JSONObject(new String(data, "UTF-8")).getJSONArray("items");
            synchronized (this) {
                items.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    CacheItem item = new CacheItem();
                    item.cached = json.optBoolean("cached");
                    // A status name not in CacheItem.Status throws IllegalArgumentException, which
                    // becomes an IOException below.
                    item.status = CacheItem.Status.valueOf(json.optString("status", "NONE"));
                    item.fileName = json.optString("fileName");
                    item.progress = json.optInt("progress");
                    // A missing uri reads as "". A repeated uri replaces the earlier entry and
                    // moves it to the end.
                    items.put(json.optString("uri"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + file, e);
        }
    }

    /** Writes the items, least recently used first, to a temporary file that then replaces the file. */
    public void write(File file) throws IOException {
        String text;
        try {
            JSONArray array = new JSONArray();
            synchronized (this) {
                // Written in iteration order, so read restores the same least-recently-used order.
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("cached", item.cached)
                            .put("status", item.status.name())
                            .put("fileName", item.fileName)
                            .put("progress", item.progress));
                }
            }
            text = new JSONObject().put("items", array).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The data is synced to the temporary file before the rename. A crash then leaves either
        // the old file or the complete new one.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(text.getBytes("UTF-8"));
            out.getFD().sync();
        }
        if (!temp.renameTo(file)) {
            // On failure the temporary file is removed and the existing file stays as it was.
            temp.delete();
            throw new IOException("Unable to replace " + file);
        }
    }
}
