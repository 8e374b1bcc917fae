package com.renverix.arijit.singh;

import android.app.PendingIntent;

/**
 * What the screen asks of the audio cache: the state of each cached track, keyed by its uri, and
 * its download or deletion.
 */
public interface CacheController {

    /** Told of every status change of an item of the cache. */
    interface StatusListener {
        /**
         * The uri is the key the cache stores the item under, the same one the setters and queries
         * below take.
         */
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    void setItemProgress(String uri, int progress);

    void setItemProgressStatus(String uri, int progress, CacheItem.Status status);

    void setItemStatus(String uri, CacheItem.Status status);

    void setItemFlag(String uri, boolean value);

    boolean isCached(String uri);

    boolean isDownloaded(String uri);

    String getItemPath(String uri);

    String getItemFileName(String uri);

    String getCacheDirectory();

    boolean download(String uri);

    boolean downloadItem(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteItem(String uri);
}
