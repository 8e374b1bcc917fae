package com.renverix.arijit.singh;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's info off the main thread and hands it to the callback, unless cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

    public interface Callback {
        void onTrackInfo(TrackInfo trackInfo);
    }

    private final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Runs on the main thread. AsyncTask skips this for a cancelled task, so a cancelled
        // lookup never reaches the callback.
        callback.onTrackInfo(trackInfo);
    }

    /**
     * Any failure in release() is only logged, so a caller's finally block cannot throw from it.
     * Newer platform versions declare IOException here.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
