package com.renverix.arijit.singh;

/**
 * Tags read from a track file, as shown in the track info dialog.
 */
final class TrackTags {
    /**
     * These fields are copied unchecked into the activity's track info fields, so nulls pass
     * through.
     */
    public String artist;
    public String album;
    public String year;
}
