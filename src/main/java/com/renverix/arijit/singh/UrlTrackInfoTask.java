/*
 * Runs MediaMetadataRetriever on the URL in the background and returns the title through
 * TrackInfo.withTitle, so a missing or blank title gives empty(). A RuntimeException also gives
 * empty(), and the retriever is released in every case.
 */
package com.renverix.arijit.singh;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded title of a remote file from its URL.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

    public UrlTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackInfo.withTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return TrackInfo.empty();
        } finally {
            release(retriever);
        }
    }
}
