package com.renverix.arijit.singh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in another cache file than the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): the item of KEY becomes cached and DOWNLOADED with the
 * file of PATH, the map is saved and registered. Broadcasts SAVED or ERROR with all the request's
 * extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x5a7f;
    private static final String ACTION_SET_DOWNLOADED = "com.renverix.arijit.singh.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.renverix.arijit.singh.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.renverix.arijit.singh.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.renverix.arijit.singh.extra.KEY";
    private static final String EXTRA_PATH = "com.renverix.arijit.singh.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // each startForegroundService call must be answered by startForeground
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored, and no broadcast is sent for them.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "ERROR";
        // All three extras must be non-empty. Otherwise ERROR is broadcast and nothing is written.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                File file = getFileStreamPath(filename);
                // A registered map is updated in place. Otherwise the file is read, or a new empty
                // map is used when the file does not exist yet.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                    if (file.exists()) {
                        map.read(file);
                    }
                }
                map.setFlag(key, true);
                // Only the name is stored, and getPath joins it to the cache directory:
                // ".../audio_cache/3f2c.wav" is stored as "3f2c.wav".
                map.setPath(key, new File(path).getName());
                // This reports to the map's status listener, when one is set.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(file);
                // Registered only after the write succeeds, so a failed write leaves a new map
                // unregistered.
                AudioCacheService.registerCache(filename, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request, KEY and PATH included, is sent back with the result.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // the queue is empty: the work has ended
        stopForeground(true);
        super.onDestroy();
    }
}
