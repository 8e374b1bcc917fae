package com.renverix.arijit.singh;

/**
 * Receives the tags read from a track, or null when it has none.
 */
interface TagCallback {
    /**
     * Implementations must accept null; TrackInfoTagCallback then clears artist, album and year.
     */
    void onTagsLoaded(TrackTags trackTags);
}
