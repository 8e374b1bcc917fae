/*
 * Exercises the app's audio cache service under Robolectric, with downloads served by the stub
 * server on port 8000. Each test gets a fresh Host from setUp, which also registers a local
 * receiver that appends every cache and downloader broadcast to got in arrival order. Assertions
 * compare broadcasts by the last segment of their action name, joined with spaces. Row choices go
 * to the activity as context menu groups, and intents to the service are built from words by
 * Host.intent.
 */
package com.renverix.arijit.singh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.*;
import java.util.stream.Collectors;

/** The audio cache against the stub server: downloads, cancel, delete, row controls, cache files. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P is the package prefix ending in a dot, so P plus a class name plus an action forms each
     * full action string.
     */
    static final String P = "com.renverix.arijit.singh.", HOST = "http://127.0.0.1:8000/";
    /**
     * The cancel test relies on STREAM never finishing by itself, while URI and LOOP are finite
     * WAV files.
     */
    static final String URI = HOST + "remote_tone.wav", LOOP = HOST + "stream_loop.wav", STREAM = HOST + "stream";
    Host host;
    AudioCacheService cs;
    /**
     * Filled by the receiver registered in setUp and cleared by launch and by tests, so each
     * assertion sees only broadcasts caused after the last clear.
     */
    final List<Intent> got = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        cs = host.service(AudioCacheService.class);
        IntentFilter f = new IntentFilter();
        // Seven cache broadcasts plus the downloader's two below, each as P +
        // "AudioCache.broadcast." + name.
        for (String a : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED LOADED SAVED".split(" ")) {
            f.addAction(P + "AudioCache.broadcast." + a);
        }
        f.addAction(P + "FileDownloader.broadcast.PROGRESS");
        f.addAction(P + "FileDownloader.broadcast.CANCELLED");
        // An intent filter rejects a broadcast that carries any category it lacks, so broadcasts
        // tagged with the default category match only because of this.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { got.add(i); }
        }, f);
    }

    private void launch() {
        host.launch();
        // Drops whatever the app broadcast while starting, such as LOADED from a merge; the
        // binding test calls host.launch directly to keep that.
        got.clear();
    }

    private List<String> actions() {
        // Everything up to the last dot is removed, so P + "AudioCache.broadcast.SAVED" becomes
        // "SAVED".
        return got.stream().map(i -> i.getAction().replaceAll(".*\\.", "")).collect(Collectors.toList());
    }

    private String names() {
        return String.join(" ", actions());
    }

    private int count(String action) {
        return Collections.frequency(actions(), action);
    }

    private String extra(String action, String key) {
        // Reads the first broadcast with that action; if none arrived, indexOf gives -1 and get
        // throws.
        return got.get(actions().indexOf(action)).getStringExtra(P + "extra." + key);
    }

    /** An intent to AudioCacheService as the README's "send" makes it; run out, or only delivered. */
    private void send(String action, boolean settle, String... extras) throws Exception {
        // Host.intent reads words[1] as the class, words[2] as the action and the rest as
        // KEY=VALUE; trim drops the trailing space when there are no extras. For example
        // "ONLY_IF_CHANGED=bool:true" becomes a boolean extra P + "extra.ONLY_IF_CHANGED" set to
        // true.
        String words = "send AudioCacheService " + P + "AudioCache.action." + action + " " + String.join(" ", extras);
        host.deliver(Host.intent(host.app, words.trim().split(" ")));
        if (settle) host.settle();
        // Also delivers starts the service queued itself, so an unsettled send still reaches the
        // service.
        host.deliverStarted();
    }

    /** A row's cache entry, chosen without settling. */
    private void pick(int row, int group) {
        // The group selects the action and the item id carries the row, the two values the
        // activity's handler reads.
        host.activity.onContextItemSelected(new ContextMenuBuilder(host.activity).add(group, row, 0, "x"));
    }

    private AudioCacheMap saved(String name) throws Exception {
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.read(host.app.getFileStreamPath(name));
        return map;
    }

    /** Nothing in the cache directory, and no download notification. */
    private void assertNothingLeft() {
        String[] files = new File(cs.getCacheDirectory()).list();
        // list returns null when the directory was never created, which counts as empty.
        assertEquals(0, (files == null) ? 0 : files.length);
        assertNull(shadowOf(cs).getLastForegroundNotification());
    }

    @Test
    public void downloadsAreCachedAndSavedAndNotFetchedTwice() throws Exception {
        launch();
        // The row 2 download is chosen unsettled, so the settle in send runs both downloads and
        // they end in a single SAVED.
        pick(2, 12);
        send("DOWNLOAD", true, "FROM_URI=" + LOOP);
        assertEquals("DOWNLOADING DOWNLOADED DOWNLOADING DOWNLOADED SAVED", names());
        for (String uri : new String[] {URI, LOOP}) {
            File file = new File(cs.getItemPath(uri));
            // The cached file must match the stub's byte length, found under stubs/media by the
            // URI's part after HOST, such as remote_tone.wav.
            assertEquals(new File("stubs/media/" + uri.substring(HOST.length())).length(), file.length());
            assertTrue(cs.isCached(uri) && saved("audio_cache.dat").isCached(uri));
        }
        assertTrue(shadowOf(cs).isForegroundStopped() && (shadowOf(cs).getLastForegroundNotification() == null));
        got.clear();
        // A second request for a cached item broadcasts only ALREADY_IN_CACHE and raises no new
        // notification.
        host.contextMenu(2, 12);
        assertEquals("ALREADY_IN_CACHE", names());
        assertNull(shadowOf(cs).getLastForegroundNotification());
    }

    @Test
    public void downloadAndPlayPlaysIt() {
        launch();
        host.contextMenu(2, 11);
        assertTrue(cs.isCached(URI));
        assertEquals(URI, host.service(AudioService.class).getCurrentItem().uri);
        assertEquals("Playing", Host.text(host.rowView(2), R.id.status));
    }

    @Test
    public void withoutNetworkNothingIsFetched() throws Exception {
        launch();
        // With no active network nothing is broadcast at all, not even ERROR, and no file or
        // notification is left.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.contextMenu(2, 12);
        send("DOWNLOAD", true, "FROM_URI=" + LOOP);
        assertEquals("", names());
        assertNothingLeft();
    }

    @Test
    public void anHtmlPageIsRefused() throws Exception {
        launch();
        send("DOWNLOAD", true, "FROM_URI=" + HOST + "7.html");
        assertEquals("DOWNLOADING ERROR SAVED", names());
        // The reason travels in the FILE extra of the ERROR broadcast; SAVED still follows.
        assertEquals("Unacceptable content type text/html", extra("ERROR", "FILE"));
        assertNothingLeft();
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        launch();
        send("DOWNLOAD", false, "FROM_URI=" + STREAM);
        send("DOWNLOAD", false, "FROM_URI=" + URI);
        // Gives the stream time to start and report PROGRESS, while URI waits behind it.
        Host.sleep(1500);
        pick(3, 13);
        pick(2, 13);
        host.deliverStarted();
        // the endless stream is settled only once stopped, so a cancel that fails fails here
        for (long end = System.currentTimeMillis() + 10000; count("CANCELLED") < 2 && System.currentTimeMillis() < end; ) {
            Host.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // DOWNLOADING once proves the queued URI download never started; the message shows the
        // full sequence on failure.
        assertTrue(names(), count("CANCELLED") == 2 && count("PROGRESS") > 0 && count("DOWNLOADING") == 1);
        host.settle();
        assertNothingLeft();
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() {
        launch();
        host.contextMenu(2, 12);
        File file = new File(cs.getItemPath(URI));
        got.clear();
        host.contextMenu(2, 19);
        assertEquals("DELETED", names());
        assertFalse(file.exists() || cs.isCached(URI));
        host.contextMenu(2, 12);
        file.delete();
        // A non-empty directory in place of the file makes deletion fail, so ERROR carries the
        // path and the entry stays cached.
        assertTrue(new File(file, "inside").mkdirs());
        got.clear();
        host.contextMenu(2, 19);
        assertEquals("Unable to delete the file " + file.getPath(), extra("ERROR", "ERROR_MESSAGE"));
        assertTrue(file.exists() && cs.isCached(URI));
    }

    @Test
    public void rowControlsDriveThePlayer() {
        launch();
        AudioService player = host.service(AudioService.class);
        host.contextMenu(0, 14);
        // Advances the device clock so the paused position is above 0.
        host.waitMillis(1000);
        host.contextMenu(0, 16);
        assertEquals("Paused", Host.text(host.rowView(0), R.id.status));
        assertTrue(player.getPosition() > 0);
        host.contextMenu(0, 18);
        assertEquals(0, player.getPosition());
        host.contextMenu(0, 15);
        // Group 18 must reset a cached item's stored progress, here 1500, back to 0 as well as the
        // player's position.
        cs.setItemProgress(URI, 1500);
        host.contextMenu(2, 18);
        assertEquals(0, cs.getItem(URI).progress);
        assertTrue(player.isPlaying());
        host.contextMenu(0, 17);
        assertTrue(player.isStopped() && !Host.visible(host.rowView(0), R.id.status));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        launch();
        // Sent to FileDownloader directly, so only DOWNLOADED arrives and the entry is written to
        // other_cache.dat, not to the service's current map.
        host.deliver(Host.intent(host.app, new String[] {"send", "FileDownloader", P + "FileDownloader.action.DOWNLOAD",
                "FROM_URI=" + URI, "TO_PATH=" + cs.getCacheFilePath("other.wav"), "AUDIO_CACHE_FILENAME=other_cache.dat"}));
        host.settle();
        assertEquals("DOWNLOADED", names());
        AudioCacheMap other = saved("other_cache.dat");
        assertTrue(other.isCached(URI) && !cs.isCached(URI));
        assertEquals("other.wav", other.getFileName(URI));
    }

    @Test
    public void bindingSwitchesFilesAndMergesTheScreensOnce() throws Exception {
        AudioCacheMap own = new AudioCacheMap(9, null);
        own.setFlag(LOOP, true);
        // The entry survives the merge only because loop.wav is created in the cache directory
        // below.
        own.setPath(LOOP, "loop.wav");
        File ownFile = host.app.getFileStreamPath("Audio574426_cache.dat");
        own.write(ownFile);
        new File(cs.getCacheDirectory()).mkdirs();
        new File(cs.getCacheFilePath("loop.wav")).createNewFile();
        host.launch();
        assertEquals("audio_cache.dat", cs.currentFileName);
        assertTrue(cs.isCached(LOOP));
        assertEquals("Audio574426_cache.dat", extra("LOADED", "FILENAME"));
        // After merging, the old file is removed and marked as not found, so the copy written
        // again below is left alone on restart.
        assertFalse(ownFile.exists());
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio574426_cache.dat"));
        own.write(ownFile);
        host.restart();
        assertTrue(ownFile.exists());
    }

    @Test
    public void syncCorrectsCachedFlagsAndRedraws() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage
        launch();
        host.contextMenu(2, 12);
        // URI is now flagged cached without a file, and STREAM gets a file without having been
        // downloaded; restart must correct both and notify the adapter.
        new File(cs.getItemPath(URI)).delete();
        cs.cache.setPath(STREAM, "s.wav");
        cs.setItemStatus(STREAM, CacheItem.Status.DOWNLOADED);
        new File(cs.getCacheFilePath("s.wav")).createNewFile();
        int[] redraws = {0};
        ((RecyclerView) host.activity.findViewById(R.id.recycler)).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() { public void onChanged() { redraws[0]++; } });
        host.restart();
        assertTrue(!cs.isCached(URI) && cs.isCached(STREAM) && (redraws[0] > 0));
    }

    @Test
    public void saveAndLoadRoundTripAndMissingFileIsAnError() throws Exception {
        launch();
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio574426_cache.dat")); // no file to merge
        // Nothing has changed yet, so a save with ONLY_IF_CHANGED broadcasts nothing.
        send("SAVE_CACHE", true, "ONLY_IF_CHANGED=bool:true");
        assertEquals("", names());
        cs.setItemStatus(URI, CacheItem.Status.READY);
        cs.setItemProgress(URI, 1234);
        send("SAVE_CACHE", true, "ONLY_IF_CHANGED=bool:true");
        // The second save finds nothing new, leaving one SAVED.
        send("SAVE_CACHE", true, "ONLY_IF_CHANGED=bool:true");
        assertEquals("SAVED", names());
        assertEquals(1234, saved("audio_cache.dat").getItem(URI).progress);
        cs.setItemProgress(URI, 5);
        // Loading replaces the in-memory progress of 5 with the saved 1234.
        send("LOAD_CACHE", true);
        assertEquals(1234, cs.getItem(URI).progress);
        AudioCacheMap other = new AudioCacheMap(9, null);
        other.setFlag(LOOP, true);
        other.write(host.app.getFileStreamPath("other_cache.dat"));
        got.clear();
        send("LOAD_CACHE", true, "FILENAME=other_cache.dat");
        assertEquals("LOADED", names());
        // The other file becomes current and adds LOOP while URI keeps its progress of 1234.
        assertTrue("other_cache.dat".equals(cs.currentFileName) && cs.isCached(LOOP) && (cs.getItem(URI).progress == 1234));
        got.clear();
        send("LOAD_CACHE", true, "FILENAME=missing_cache.dat");
        assertEquals("ERROR", names());
    }

    @Test
    public void mapPastItsSizeDeletesTheEldestFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // With a size of 1, adding a second entry evicts the first, and the listener gets the
        // evicted uri, its path and the delete result.
        AudioCacheMap map = new AudioCacheMap(1, (uri, path, result) -> deleted.add(uri + " " + result));
        File a = new File(map.getDirectory(), "a.wav");
        a.getParentFile().mkdirs();
        a.createNewFile();
        map.setPath("a", "a.wav");
        map.setPath("b", "b.wav");
        assertEquals("[a true]", deleted.toString());
        assertFalse(a.exists() || map.contains("a"));
    }
}
