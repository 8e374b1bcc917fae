package com.renverix.arijit.singh;

/**
 * What the audio cache keeps for one track.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * One instance is returned by every empty() call, so changing its fields changes what every
     * unknown track reports.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The track's file is in the cache directory. */
    public boolean cached;
    /**
     * NONE until the cache gives the item a status.
     */
    public Status status = Status.NONE;
    /** The name of the file in the cache directory, "" when none. */
    public String fileName = "";
    /** The saved resume position. */
    public int progress;

    /** The shared stand-in for a track the cache does not know. */
    static CacheItem empty() {
        return EMPTY;
    }
}
