package com.renverix.arijit.singh;

/**
 * What a track info lookup found: the song title and, for a live stream, the server's figures.
 * empty() is the shared "nothing found" instance, compared by identity.
 */
public class TrackInfo {
    /**
     * Shared by every caller, so its public fields must stay untouched: any change would show up
     * everywhere.
     */
    private static final TrackInfo EMPTY = new TrackInfo("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    TrackInfo(String songTitle) {
        // Titles are trimmed; null becomes the empty string.
        this.songTitle = (songTitle != null) ? songTitle.trim() : "";
    }

    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * A file's embedded title; empty() when it has none.
     */
    static TrackInfo withTitle(String title) {
        // A title made only of spaces counts as none.
        return (title == null || title.trim().isEmpty()) ? EMPTY : new TrackInfo(title);
    }

    public String getSongTitle() {
        return songTitle;
    }
}
