package com.renverix.arijit.singh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files into a new AudioCacheMap, registers it with
 * AudioCacheService under the file name, and then broadcasts LOADED, FILE_NOT_FOUND or ERROR
 * with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.renverix.arijit.singh.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.renverix.arijit.singh.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.renverix.arijit.singh.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Stays ERROR for a missing or empty name, so a broadcast is sent for every request.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                map.read(getFileStreamPath(filename));
                // registered first, so that the receiver of LOADED finds it
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        // For example, the action "com.renverix.arijit.singh.AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Handed back unchanged, false when absent, so the receiver knows what the request asked
        // for.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
