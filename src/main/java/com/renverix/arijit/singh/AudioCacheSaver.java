package com.renverix.arijit.singh;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file of the app's files, and
 * broadcasts SAVED or ERROR with the FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's id, so the two foreground notifications are kept apart.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;
    private static final String BROADCAST = "com.renverix.arijit.singh.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.renverix.arijit.singh.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // each startForegroundService call must be answered by startForeground
        startForeground(NOTIFICATION_ID, notification(this));
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification of the cache's file work, shown while it runs in the foreground.
     */
    static Notification notification(Context ctx) {
        // "audio_cache" is the channel id. On Android 8 and later that channel must already exist
        // for startForeground to accept the notification.
        return new NotificationCompat.Builder(ctx, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setContentTitle(ctx.getString(R.string.audio_manager_notification_channel))
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // No map is registered under the name, so nothing is written and ERROR is sent.
        if (map != null) {
            try {
                // The map is written to the app's private file of the same name it was registered
                // under.
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // the queue is empty: the work has ended
        stopForeground(true);
        super.onDestroy();
    }
}
