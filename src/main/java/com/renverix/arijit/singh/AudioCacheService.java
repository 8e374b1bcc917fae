/*
 * Runs an Android service, both bound and started, that keeps a per-file map of downloaded audio
 * items and reports every change as a local broadcast. The map also drives downloads, deletions,
 * and background loads and saves. Commands arrive through onStartCommand or the CacheController
 * methods. Results come back as local broadcasts from the downloader, loader, saver and updater
 * services, each handled by its own inner receiver registered in onCreate. Those receivers share
 * the current map, the pending-URI set and the active-download count, and that count holds the
 * service in the foreground until each download it started reports an outcome. Maps are kept in a
 * static registry by file name, so a background save can still find a map after this service drops
 * it.
 */
package com.renverix.arijit.singh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheController by delegating item queries and updates to the current map. When no
 * map is set, it returns false, an empty string or an empty item instead.
 */
public class AudioCacheService extends Service   implements CacheController
{
    /**
     * Registry of maps keyed by cache file name, created on the first registration. It is static,
     * so entries outlive any one service instance and stay reachable through getCache.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Counts downloads started by downloadItem whose outcome has not yet arrived; each start
     * enters the foreground. Reaching zero triggers a save and leaves the foreground. Every
     * decrement clamps at zero, so an extra outcome cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * lastChangeTime and lastSaveTime together decide hasUnsavedChanges. Each status change or
     * load moves lastChangeTime forward, and a confirmed save moves lastSaveTime to the time that
     * save started, so a change made while it runs still counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Stamped by startSave when the saver starts, and copied into lastSaveTime only when that
     * saver reports SAVED for the same file name.
     */
    private long saveStartTime;

    /**
     * URIs whose download outcome is still awaited; an outcome handler checks membership to decide
     * whether it releases a foreground slot. The set is nulled whenever it empties, so addPending
     * and isPending both handle null.
     */
    private Set<String> pendingUris;

    /**
     * Name of the cache file the current map belongs to, empty until selectCache sets it. It tags
     * each download so receivers can tell results for this map from results for another file, and
     * it is the fallback for save and load commands that carry no name.
     */
    String currentFileName = "";

    /**
     * Name of a load to start once the running save ends; it is cleared when that load starts.
     */
    private String pendingFileName = "";
    /**
     * Names of the load and the save in flight, empty when none. A result whose file name does not
     * match is ignored, so only the most recently started load or save is acted on.
     */
    private String loadingFileName;
    private String savingFileName;

    /**
     * Turns the outcome of a delete run by a map into a DELETED broadcast or into an ERROR
     * broadcast carrying a localized message that includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override public final void onDeleteResult(String uri, String path, boolean result)
        {
            if(result==true)
            {
                broadcastDeleted(uri,path);
            }
            else
            {
                broadcastErrorMessage(uri,getString(R.string.unable_to_delete_file,path));
            }
        }
    };

    /**
     * Created when the service object is constructed, before any listener exists. onCreate
     * replaces it only if it is null or the shared empty map; selectCache and a merge-and-delete
     * load may later swap it for a registered map.
     */
    AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), deleteListener);

    /**
     * Optional extra listener; cacheStatusListener forwards each status change to it after
     * broadcasting.
     */
    private CacheController.StatusListener statusCallback;

    /**
     * Installed on the current map in onCreate and whenever selectCache or a merge-and-delete load
     * switches maps. Stamping lastChangeTime here is what makes hasUnsavedChanges true after any
     * item status change, so a later saveIfChanged writes the map.
     */
    private CacheController.StatusListener cacheStatusListener = new CacheController.StatusListener()
    {
        @Override public final void onStatusChanged(String uri, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.renverix.arijit.singh.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers get the status as its enum name, alongside the item's URI.
            broadcastIntent.putExtra("com.renverix.arijit.singh.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.renverix.arijit.singh.extra.FILE", uri);
            broadcaster.sendBroadcast(broadcastIntent);

            if( statusCallback!=null )
            {
                statusCallback.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize()
    {
        return 1024;
    }

    /**
     * Every call counts one more active download. Reusing the same notification id keeps one
     * foreground notification for all downloads, replaced rather than stacked.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * These setters forward to the current map. After onDestroy nulls the map, they do nothing.
     */
    @Override public void setItemProgress(String uri, int progress)
    {
        if( cache!=null )
        {
            cache.setProgress(uri, progress);
        }
    }

    @Override public void setItemProgressStatus(String uri, int progress, CacheItem.Status status)
    {
        if( cache!=null )
        {
            cache.setProgressStatus(uri,progress,status);
        }
    }

    @Override public void setItemStatus(String uri, CacheItem.Status status)
    {
        if( cache!=null )
        {
            cache.setStatus(uri,status);
        }
    }

    /**
     * Set in onCreate; every receiver registration and outgoing broadcast goes through it, so they
     * stay inside this app's process.
     */
    LocalBroadcastManager broadcaster;

    /**
     * A null or empty name is ignored. A null map removes the entry for that name; otherwise the
     * map replaces any earlier one under the same name.
     */
    public static void registerCache(String fileName, AudioCacheMap cache)
    {
        if( fileName!=null && fileName.length()>0 )
        {
            if( caches==null )
            {
                caches = new ConcurrentHashMap<>();
            }

            if( caches!=null )
            {
                if( cache!=null)
                {
                    caches.put(fileName,cache);
                }
                else
                {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound sets in the private preferences, under the key notfound_
     * followed by the file name. An empty name returns false without touching preferences.
     */
    static boolean isMarkedNotFound(Context context, String fileName)
    {
        boolean result = false;
        if( fileName.length()>0 )
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if( preferences!=null )
            {
                result = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Sets that flag to true. apply updates the in-memory preferences at once and writes to disk
     * in the background, so isMarkedNotFound sees the flag immediately. Nothing in this class
     * clears it.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if( fileName!=null && fileName.length()>0 )
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if( preferences!=null )
            {
                SharedPreferences.Editor editor = preferences.edit();
                if( editor!=null )
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder holding this service instance.
     */
    @Override public IBinder onBind(Intent intent)
    {
        ServiceBinder<AudioCacheService> binder = new ServiceBinder<>(this);
        return binder;
    }

    @Override public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        // downloadItem asks NetworkChecker whether a network is available, so the checker is given
        // a context before any download can start.
        NetworkChecker.setContext(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id audio_cache must match the one
        // getNotificationBuilder uses, or foreground notifications on those versions have no
        // channel.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A map left null, or pointing at the shared empty map, is replaced with a fresh one so
        // the service has its own writable map.
        if( cache==null || cache== AudioCacheMap.emptyCache )
        {
            cache = new AudioCacheMap(getMaxCacheSize(),deleteListener);
        }
        // Only the status listener is set here; the delete listener already went to the
        // constructor.
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // nulls the field, so a recreated service registers each receiver once.
        if( downloaderReceiver==null )
        {
            // The filter covers the five downloader outcomes, which FileDownloaderReceiver tells
            // apart by action name.
            IntentFilter filter = new IntentFilter("com.renverix.arijit.singh.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.renverix.arijit.singh.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.renverix.arijit.singh.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.renverix.arijit.singh.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.renverix.arijit.singh.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if( saverReceiver==null )
        {
            IntentFilter filter = new IntentFilter("com.renverix.arijit.singh.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.renverix.arijit.singh.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.renverix.arijit.singh.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcaster.registerReceiver(saverReceiver, filter);
                // A freshly registered saver receiver means no save result can be pending for this
                // instance, so the startSave guard starts clear.
                savingFileName = "";
            }
        }

        if( loaderReceiver==null )
        {
            IntentFilter filter = new IntentFilter("com.renverix.arijit.singh.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.renverix.arijit.singh.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.renverix.arijit.singh.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.renverix.arijit.singh.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // The same holds for loads: the loadCache guard starts with no load in flight.
                loadingFileName = "";
            }
        }

        if( updaterReceiver==null )
        {
            IntentFilter filter = new IntentFilter("com.renverix.arijit.singh.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.renverix.arijit.singh.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.renverix.arijit.singh.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override public void onDestroy()
    {
        // Receivers are removed first, so no late result reaches state being torn down.
        if( downloaderReceiver!=null )
        {
            broadcaster.unregisterReceiver( downloaderReceiver);
            downloaderReceiver = null;
        }

        if( saverReceiver!=null )
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if( loaderReceiver!=null )
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if( updaterReceiver!=null )
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save starts while cache still refers to the current map. startSave registers it
        // under currentFileName, so the saver can find it after the field is nulled below.
        saveIfChanged();

        if(cache!=null)
        {
            // The map stays in the registry; detaching its listeners keeps it from broadcasting
            // through, or calling back into, a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Handles downloader outcomes. A result updates the current map when its file name equals
     * currentFileName or the map already lists the URI as downloaded. A foreground slot is
     * released only for the current file or a pending URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.renverix.arijit.singh.extra.AUDIO_CACHE_FILENAME");
            // A missing file name counts as not current, so such a result applies only through the
            // isDownloaded check.
            boolean usingCurrent = filename != null && filename.equals(currentFileName);

            if ("com.renverix.arijit.singh.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.renverix.arijit.singh.extra.FROM_URI");
                // The item is marked DOWNLOADING and added to the pending set. Adding a URI that
                // downloadItem already recorded leaves a single entry.
                if( fromUri!=null && fromUri.length()>0 && (usingCurrent || cache.isDownloaded(fromUri)) )
                {
                    String toPath = intent.getStringExtra("com.renverix.arijit.singh.extra.TO_PATH");

                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.renverix.arijit.singh.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.renverix.arijit.singh.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0 )
                {
                    if( usingCurrent||cache.isDownloaded(fromUri) )
                    {
                        String toPath = intent.getStringExtra("com.renverix.arijit.singh.extra.TO_PATH");

                        cache.setFlag(fromUri,true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.renverix.arijit.singh.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            // The caller's PendingIntent is fired once the file is in place. If it
                            // was cancelled meanwhile, the exception is swallowed and the download
                            // still completes normally.
                            PendingIntent pi = intent.getParcelableExtra("com.renverix.arijit.singh.extra.AUTOPLAY_INTENT");
                            if (pi != null)
                            {
                                try
                                {
                                    pi.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Computed before the URI leaves the pending set, because isPending
                        // returns false afterwards and the slot would not be released.
                        boolean decrement = usingCurrent || isPending(fromUri);

                        if (pendingUris != null)
                        {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty())
                            {
                                pendingUris = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // With two downloads active, the first outcome takes the count from 2 to 1
                        // and nothing else happens. The second reaches 0, saves the map if it
                        // changed, and removes the foreground notification.
                        if( decrement )
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file, so let the updater record it there
                    if( !usingCurrent )
                    {
                        // All three values must be non-empty for the updater to know which file,
                        // item and path to record; otherwise the result is not passed on to the
                        // other file.
                        String toPath = intent.getStringExtra("com.renverix.arijit.singh.extra.TO_PATH");
                        if ((filename != null && filename.length() > 0) &&
                                (fromUri != null && fromUri.length() > 0) &&
                                (toPath != null && toPath.length() > 0))
                        {

                            Intent updaterIntent = new Intent("com.renverix.arijit.singh.AudioCacheUpdater.action.SET_DOWNLOADED",null,
                                    getApplicationContext(),AudioCacheUpdater.class);

                            if( intent!=null )
                            {
                                // The downloader's extras, including any autoplay flag and intent,
                                // are copied first. The three explicit puts that follow take
                                // precedence over extras with the same names.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.renverix.arijit.singh.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.renverix.arijit.singh.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.renverix.arijit.singh.extra.PATH", toPath);

                            // ContextCompat uses startForegroundService from Android O and plain
                            // startService below it.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.renverix.arijit.singh.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.renverix.arijit.singh.extra.FROM_URI");
                if( fromUri!=null && fromUri.length()>0 && (usingCurrent || cache.isDownloaded(fromUri)) )
                {
                    long progress = intent.getLongExtra("com.renverix.arijit.singh.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.renverix.arijit.singh.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.renverix.arijit.singh.extra.TO_PATH");
                    String contentText = "";

                    // The notification text is the last path segment, so /cache/a/song.mp3 gives
                    // song.mp3. With no forward slash a backslash is tried, a path with neither is
                    // shown whole, and a missing path leaves the text empty.
                    if (toPath != null)
                    {
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0)
                        {
                            slash = toPath.lastIndexOf('\\');
                        }
                        if (slash >= 0)
                        {
                            contentText = toPath.substring(slash + 1);
                        }
                        else
                        {
                            contentText = toPath;
                        }
                    }

                    // The builder is shared, so the text and progress set here persist into later
                    // builds until overwritten. The byte counts are cast to int for the progress
                    // bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(contentText)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Posting under the foreground notification's id updates that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // CANCELLED and ERROR follow the same rule as DOWNLOADED. The status changes whenever
            // the result applies to this map, but the count drops only for the current file or a
            // pending URI.
            if ("com.renverix.arijit.singh.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.renverix.arijit.singh.extra.FROM_URI");
                if( fromUri!=null && fromUri.length()>0 && (usingCurrent || cache.isDownloaded(fromUri)) )
                {
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    if( usingCurrent || isPending(fromUri)  )
                    {
                        if( pendingUris!=null )
                        {
                            pendingUris.remove(fromUri);
                            if( pendingUris.isEmpty() )
                            {
                                pendingUris = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.renverix.arijit.singh.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.renverix.arijit.singh.extra.FROM_URI");
                if( fromUri!=null && fromUri.length()>0 && (usingCurrent || cache.isDownloaded(fromUri)) )
                {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.renverix.arijit.singh.extra.ERROR_MESSAGE");
                    // A message from the downloader goes out in the FILE extra of the error
                    // broadcast; without one, broadcastError sends an empty FILE.
                    if( errorMessage!=null && errorMessage.length()>0 )
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.renverix.arijit.singh.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.renverix.arijit.singh.extra.FILE", errorMessage);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        broadcastError();
                    }

                    if( usingCurrent || isPending(fromUri) )
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty())
                            {
                                pendingUris = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads that finished for another cache file. Those
     * results never touch the current map, so only autoplay, the DOWNLOADED broadcast, the pending
     * set and the foreground count are dealt with here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.renverix.arijit.singh.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.renverix.arijit.singh.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 )
                {
                    String toPath = intent.getStringExtra("com.renverix.arijit.singh.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.renverix.arijit.singh.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent pi = intent.getParcelableExtra("com.renverix.arijit.singh.extra.AUTOPLAY_INTENT");
                        if (pi != null)
                        {
                            try
                            {
                                pi.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // A URI that is not pending still gets its DOWNLOADED broadcast, but it
                    // releases no foreground slot.
                    boolean usePending = isPending(fromUri);
                    if( usePending )
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty())
                            {
                                pendingUris = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            // A cancelled or failed update only releases the slot of a pending URI; no broadcast
            // is sent.
            if ("com.renverix.arijit.singh.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.renverix.arijit.singh.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 )
                {
                    if (isPending(fromUri))
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty())
                            {
                                pendingUris = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.renverix.arijit.singh.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.renverix.arijit.singh.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 )
                {
                    if( isPending(fromUri) )
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty())
                            {
                                pendingUris = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap cache = null;
        if( filename!=null && filename.length()>0 )
        {
            if(caches!=null)
            {
                cache = caches.get(filename);
            }
        }
        return cache;
    }

    /**
     * Makes the map registered under filename the current one. With none registered, a fresh map
     * is registered and a load of the file is started. With one registered, it takes this
     * service's listeners and, when copy is true and it is a different object, first absorbs the
     * current map's entries.
     */
    void selectCache(String filename, boolean copy)
    {
        AudioCacheMap map = getCache(filename);
        if( map==null )
        {
            cache = new AudioCacheMap(getMaxCacheSize(),deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(filename,cache);
            // The loader's LOADED result calls back here with copy true. By then getCache finds a
            // map, and if it is still the one created above, no merge runs.
            loadCache(filename);
        }
        else
        {
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;

            if( copy && cache!=null && map!=cache )
            {
                map.mergeFrom(cache);
            }
            cache = map;
        }

        // The name switches even while the load is still running, so downloads started meanwhile
        // are tagged with the new file.
        currentFileName = filename;
    }

    /**
     * Handles loader results. A plain load is honoured only for the name in loadingFileName. A
     * merge-and-delete load folds another cache file into the current one, whatever load is in
     * flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.renverix.arijit.singh.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.renverix.arijit.singh.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean delete = intent.getBooleanExtra("com.renverix.arijit.singh.extra.MERGE_AND_DELETE", false);
                    if (delete )
                    {
                        // merge the loaded cache with the current one, then drop its file
                        boolean deleted = false;
                        // Merging the current file into itself is refused, as is a file with no
                        // registered map; then nothing is deleted or broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName) )
                        {
                            AudioCacheMap loadedCache = getCache(filename);
                            if (loadedCache != null)
                            {
                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusListener = cacheStatusListener;
                                if( loadedCache!=cache && cache!=null )
                                {
                                    // The loaded map absorbs the current entries and becomes the
                                    // current map. It is registered under the current file name so
                                    // the next save writes the merged result there.
                                    loadedCache.mergeFrom(cache);
                                }
                                cache = loadedCache;

                                registerCache(currentFileName, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs as a task whose result is
                                // ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onResult(boolean result)
                                        {
                                        }
                                    });
                                    task.execute(path);
                                }

                                // Flagging the file as not found and dropping its registry entry
                                // keep the merged-away file from being found again through
                                // isMarkedNotFound or getCache.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null)
                                {
                                    caches.remove(filename);
                                }

                                deleted = true;
                            }
                        }

                        if( deleted )
                        {
                            // Stamping the change time makes hasUnsavedChanges true, so the merged
                            // map is written by the next saveIfChanged or ONLY_IF_CHANGED save.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else if( filename.equals(loadingFileName) )
                    {
                        // With copy true, entries gathered while the load ran are merged into the
                        // loaded map when it is a different object.
                        selectCache(filename, true);
                        if( filename.equals(pendingFileName) )
                        {
                            pendingFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFileName = "";
                    }
                }
            }

            if ("com.renverix.arijit.singh.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.renverix.arijit.singh.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName) )
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            if ("com.renverix.arijit.singh.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.renverix.arijit.singh.extra.FILENAME");
                boolean delete = intent.getBooleanExtra("com.renverix.arijit.singh.extra.MERGE_AND_DELETE",false);
                // For a merge-and-delete request, a missing file is only remembered as not found.
                // A plain load still in flight reports an error instead.
                if (delete )
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName) )
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            if ("com.renverix.arijit.singh.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.renverix.arijit.singh.extra.FILENAME");
                boolean delete = intent.getBooleanExtra("com.renverix.arijit.singh.extra.MERGE_AND_DELETE",false);
                // Errors in merge-and-delete loads are ignored, as are errors for a load no longer
                // in flight.
                if (!delete && filename != null && filename.equals(loadingFileName) )
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }

        }
    }

    /**
     * Dispatches on the intent's action; START only gets the service running. START_NOT_STICKY
     * means a killed service is not restarted unless intents are still waiting to be delivered.
     */
    @Override public int onStartCommand( Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if( !action.equals("com.renverix.arijit.singh.AudioCache.action.START") )
        {
            if( action.equals("com.renverix.arijit.singh.AudioCache.action.SAVE_CACHE") )
            {
                String filename = intent.getStringExtra("com.renverix.arijit.singh.extra.FILENAME");
                // A SAVE_CACHE or LOAD_CACHE without a file name falls back to currentFileName. If
                // that is also empty, startSave and loadCache ignore the request.
                if( (filename==null||filename.length()==0) && currentFileName !=null && currentFileName.length()>0 )
                {
                    filename = currentFileName;
                }

                // With ONLY_IF_CHANGED, the save is skipped when nothing has been stamped since
                // the start of the last confirmed save.
                boolean onlyIfChanged = intent.getBooleanExtra("com.renverix.arijit.singh.extra.ONLY_IF_CHANGED", false);
                if( !onlyIfChanged || hasUnsavedChanges() )
                {
                    saveCache(filename);
                }
            }
            else if( action.equals("com.renverix.arijit.singh.AudioCache.action.LOAD_CACHE") )
            {
                String filename = intent.getStringExtra("com.renverix.arijit.singh.extra.FILENAME");
                if( (filename==null||filename.length()==0) && currentFileName !=null && currentFileName.length()>0 )
                {
                    filename = currentFileName;
                }
                loadCache(filename);
            }
            else if( action.equals("com.renverix.arijit.singh.AudioCache.action.SET_ITEM") )
            {
            }
            else if( action.equals("com.renverix.arijit.singh.AudioCache.action.DOWNLOAD") )
            {
                String fromUri = intent.getStringExtra("com.renverix.arijit.singh.extra.FROM_URI");
                // OVERWRITE here forces a new download even when a cached file exists; the
                // downloader itself is told not to overwrite.
                boolean reload = intent.getBooleanExtra("com.renverix.arijit.singh.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.renverix.arijit.singh.extra.AUTOPLAY", false);

                PendingIntent autoplayIntent = intent.getParcelableExtra("com.renverix.arijit.singh.extra.AUTOPLAY_INTENT");

                downloadItem(fromUri, reload, autoplay, autoplayIntent );
            }
            else if( action.equals("com.renverix.arijit.singh.AudioCache.action.DELETE") )
            {
                String fromUri = intent.getStringExtra("com.renverix.arijit.singh.extra.FROM_URI");
                deleteItem(fromUri);
            }
        }

        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Saves the current map under the given name. A null map or an empty name makes this do
     * nothing.
     */
    void saveCache(String filename)
    {
        startSave(filename,cache);
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Registers the map before starting AudioCacheSaver, which looks the map up by
     * name. A save for the same file is skipped while one is already in flight.
     */
    private void startSave(String filename, AudioCacheMap map)
    {
        if( filename!=null && filename.length()>0 )
        {
            if( map!=null )
            {
                if( filename==null || !filename.equals(savingFileName) )
                {
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    registerCache(filename,map);

                    intent.putExtra("com.renverix.arijit.singh.extra.FILENAME", filename);
                    savingFileName = filename;
                    saveStartTime = System.currentTimeMillis();

                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader unless a load of the same name is already in flight; the result
     * comes back through AudioCacheLoaderReceiver. Unlike saves and downloads, it uses plain
     * startService.
     */
    void loadCache(String filename)
    {
        if(filename!=null && filename.length()>0)
        {
            if (filename == null || !filename.equals(loadingFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.renverix.arijit.singh.extra.FILENAME", filename);

                // The name is recorded before the start, because LOADED, CANCELLED and errors are
                // matched against it.
                loadingFileName = filename;
                startService(intent);

                if( filename.equals(pendingFileName) )
                {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver results for the save named in savingFileName and ignores any other name. Each
     * outcome clears that name so the next startSave for it can run, then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.renverix.arijit.singh.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.renverix.arijit.singh.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName) )
                {
                    // Example: a save starts at t=100, a status change comes at t=150, and SAVED
                    // arrives at t=200. lastSaveTime becomes 100, below 150, so the change still
                    // counts as unsaved.
                    lastSaveTime = saveStartTime;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.renverix.arijit.singh.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.renverix.arijit.singh.extra.FILENAME", filename);

                    broadcaster.sendBroadcast(broadcastIntent);

                    savingFileName = "";

                    if( pendingFileName!=null && pendingFileName.length()>0 )
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.renverix.arijit.singh.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.renverix.arijit.singh.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName) )
                {
                    broadcastCancelled(filename);
                    savingFileName = "";

                    if( pendingFileName!=null && pendingFileName.length()>0 )
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.renverix.arijit.singh.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.renverix.arijit.singh.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName) )
                {
                    broadcastError();
                    savingFileName = "";

                    if( pendingFileName!=null && pendingFileName.length()>0 )
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Returns true when the item is already pending, already cached, or queued for download. It
     * returns false for an empty URI, a missing map or no network. Foreground is entered only when
     * the downloader is started, so each foreground slot is released by that download's outcome.
     */
    @Override public boolean downloadItem(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean result = false;
        // A URI that is already pending returns true without a second download or a second
        // foreground slot.
        if( isPending(uri) )
        {
            result = true;
        }
        else
        {
            if (cache != null && uri != null && uri.length() > 0)
            {
                boolean fileExists = false;
                // The recorded path is checked only when overwrite is false. A cached entry whose
                // file has vanished is downloaded again.
                boolean download = overwrite;
                if (!download)
                {
                    if ( cache.isCached(uri))
                    {
                        String path = cache.getPath(uri);
                        File file = new File(path);
                        if (file.exists())
                        {
                            fileExists = true;
                        }
                    }
                }

                if ( fileExists)
                {
                    // An existing file is reported as ALREADY_IN_CACHE and its status reset to
                    // READY; no download starts.
                    cache.setStatus(uri, CacheItem.Status.READY);

                    broadcastAlreadyCached(uri, cache.getPath(uri));
                    result = true;
                }
                else
                {
                    if (NetworkChecker.isAvailable())
                    {
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        Notification notification = builder
                                .setContentText("")
                                .build();
                        // The service enters the foreground before the downloader starts, and
                        // activeDownloads counts this download until one of its outcomes releases
                        // it.
                        startForegroundNotification(notification);

                        cache.setStatus(uri, CacheItem.Status.QUEUED);
                        result = true;
                        // The cache directory is created if missing. A new file name is assigned
                        // and stored as the item's path, and the downloader is given that stored
                        // path.
                        File dir = new File(cache.getDirectory());
                        dir.mkdirs();

                        String filename = cache.createFileName(uri);
                        cache.setPath(uri, filename);

                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.renverix.arijit.singh.extra.FROM_URI", uri);
                        downloadIntent.putExtra("com.renverix.arijit.singh.extra.TO_PATH", cache.getPath(uri));
                        downloadIntent.putExtra("com.renverix.arijit.singh.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.renverix.arijit.singh.extra.AUTOPLAY", autoplay);
                        // The tag lets FileDownloaderReceiver route the result to the updater for
                        // this file if the current file has changed before the download ends.
                        downloadIntent.putExtra("com.renverix.arijit.singh.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        downloadIntent.putExtra("com.renverix.arijit.singh.extra.TIMESTAMP", System.currentTimeMillis());

                        if (autoplayIntent != null)
                        {
                            downloadIntent.putExtra("com.renverix.arijit.singh.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }

                        downloadIntent.putExtra("com.renverix.arijit.singh.extra.OVERWRITE", false);

                        ArrayList<String> badTypes = new ArrayList<>();
                        badTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.renverix.arijit.singh.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

                        startService(downloadIntent);

                        addPending(uri);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Plain download, with no overwrite and no autoplay.
     */
    @Override public boolean download(String uri)
    {
        return downloadItem(uri,false,false,null);
    }

    /**
     * Returns true for any cached URI, before the delete has finished and even when the item has
     * no path. Returns false when there is no map, the URI is empty, or it is not cached. A file
     * already gone just clears the flag and resets the status to READY, with no DELETED broadcast.
     */
    @Override
    public boolean deleteItem(String uri)
    {
        boolean result = false;
        if( cache!=null && uri != null && uri.length()>0)
        {
            if( cache.isCached(uri) )
            {
                String path = cache.getPath(uri);
                if (path != null && path.length() > 0)
                {
                    File file = new File(path);
                    if (file.exists())
                    {
                        // The result may arrive after onDestroy has dropped the cache field.
                        AudioCacheMap map = cache;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                        {
                            @Override public void onResult(boolean result)
                            {
                                // On success the item is unflagged, set to READY and DELETED is
                                // broadcast. On failure its state is left as it was and an error
                                // naming the path is broadcast.
                                if (result == true)
                                {
                                    map.setFlag(uri, false);
                                    map.setStatus(uri, CacheItem.Status.READY);
                                    broadcastDeleted(uri, path);
                                }
                                else
                                {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    }
                    else
                    {
                        cache.setFlag(uri, false);
                        cache.setStatus(uri, CacheItem.Status.READY);
                    }
                }

                result = true;
            }
        }
        return result;
    }

    /**
     * The map stops reporting, as in onDestroy, but stays registered so that a save just started
     * can still find it.
     */
    void closeCache(String name)
    {
        AudioCacheMap map = getCache(name);
        if( map!=null )
        {
            map.statusListener = null;
            map.deleteListener = null;
        }
    }

    /**
     * This and the query helpers below fall back to false, an empty string or an empty item once
     * onDestroy has nulled the map.
     */
    public boolean contains(String uri)
    {
        boolean result = false;
        if( cache!=null )
        {
            result = cache.contains(uri);
        }
        return result;
    }

    /**
     * The path of the named file inside the cache directory.
     */
    public String getCacheFilePath(String fileName)
    {
        // getCacheDirectory returns an empty string when no map is set, so the name is then joined
        // to an empty parent.
        return new File(getCacheDirectory(), fileName).getPath();
    }

    public CacheItem getItem(String uri)
    {
        CacheItem item;
        if( cache!=null )
        {
            item = cache.getItem(uri);
        }
        else
        {
            item = CacheItem.empty();
        }
        return item;
    }

    @Override public boolean isDownloaded(String uri)
    {
        boolean result = false;
        if( cache!=null)
        {
            result =  cache.isDownloaded(uri);
        }
        return result;
    }

    @Override public boolean isCached(String uri)
    {
        boolean result = false;
        if( cache!=null)
        {
            result =  cache.isCached(uri);
        }
        return result;
    }

    @Override public String getItemPath(String uri)
    {
        String result = "";
        if( cache!=null)
        {
            result =  cache.getPath(uri);
        }
        return result;
    }

    @Override public void setItemFlag(String uri, boolean value)
    {
        if( cache!=null )
        {
            cache.setFlag(uri, value);
        }
    }

    @Override public String getItemFileName(String uri)
    {
        String result = "";
        if( cache!=null)
        {
            result =  cache.getFileName(uri);
        }
        return result;
    }

    @Override public String getCacheDirectory()
    {
        String dir = "";
        if( cache!=null)
        {
            dir = cache.getDirectory();
        }
        return dir;
    }

    /**
     * Each broadcast helper sends an in-process intent with the default category, so a receiving
     * filter must list that category to match.
     */
    void broadcastLoaded(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renverix.arijit.singh.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renverix.arijit.singh.extra.FILENAME", filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for a cancelled load and a cancelled save alike, carrying only the file name.
     */
    void broadcastCancelled(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renverix.arijit.singh.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renverix.arijit.singh.extra.FILENAME", filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE extra; broadcastErrorMessage is the form that carries a URI
     * and a message.
     */
    void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renverix.arijit.singh.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renverix.arijit.singh.extra.FILE", "");
        broadcaster.sendBroadcast(broadcastIntent);
    }

    void broadcastErrorMessage(String uri, String errorMessage)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renverix.arijit.singh.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renverix.arijit.singh.extra.ERROR_MESSAGE",errorMessage);
        broadcastIntent.putExtra("com.renverix.arijit.singh.extra.FILE", uri);
        broadcaster.sendBroadcast(broadcastIntent);
    }


    /**
     * Used for deletes run by this service and for deletes a map reports through deleteListener.
     */
    void broadcastDeleted(String uri, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renverix.arijit.singh.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renverix.arijit.singh.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.renverix.arijit.singh.extra.TO_PATH",path);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renverix.arijit.singh.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renverix.arijit.singh.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.renverix.arijit.singh.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloading(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renverix.arijit.singh.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renverix.arijit.singh.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.renverix.arijit.singh.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by downloadItem instead of DOWNLOADED when the file already exists.
     */
    void broadcastAlreadyCached(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renverix.arijit.singh.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renverix.arijit.singh.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.renverix.arijit.singh.extra.TO_PATH", toPath);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * True only while some change or load is stamped later than the start of the last confirmed
     * save. Both times start at zero, so a fresh service reports no unsaved changes.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime>lastSaveTime;
    }

    /**
     * Starts a save of the current cache when there are unsaved changes.
     */
    private void saveIfChanged()
    {
        if( hasUnsavedChanges() )
        {
            startSave(currentFileName, cache);
        }
    }

    private NotificationCompat.Builder notificationBuilder = null;
    private NotificationManager notificationManager;

    /**
     * Built once and reused for every download notification; callers set the content text on the
     * shared builder before each build. Its channel id matches the channel onCreate creates.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder==null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use. Adding a URI that is already present leaves one entry.
     */
    private void addPending(String fromUri)
    {
        if (pendingUris == null)
        {
            pendingUris = new ArraySet<>();
        }
        pendingUris.add(fromUri);
    }

    /**
     * Returns false when the set is null, as it is whenever nothing is pending, or when the URI is
     * null.
     */
    boolean isPending(String fromUri)
    {
        boolean result =  pendingUris!=null && fromUri!=null && pendingUris.contains(fromUri);
        return result;
    }
}
