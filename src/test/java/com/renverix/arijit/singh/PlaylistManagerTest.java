/*
 * Exercises Audio574426_PlaylistManager through the broadcasts it sends and the JSON file it
 * writes. listen() registers a local receiver that appends each ERROR or PLAYLIST_* broadcast to
 * seen as "NAME STATUS; ", so a test can assert the exact order of events, such as "NOT_LOADED
 * NOT_FOUND; EXPANDED; SAVED; " on first launch. Tests write or delete Audio574426_playlist.json
 * and preset preferences to choose between loading a saved list, found fresh, stale or unreadable,
 * and expanding the bundled one. Other tests save on stop, cancel work held on the manager's
 * worker looper, and hand lists to a new AudioService.
 */
package com.renverix.arijit.singh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P is the package prefix, M the prefix of the manager's action and broadcast names, and X the
     * prefix of its extra keys.
     */
    static final String P = "com.renverix.arijit.singh.";
    static final String M = P + "Audio574426.PlaylistManager.";
    static final String X = P + "PlaylistManager.extra.";
    /**
     * Cleared by tests before the step whose broadcasts they check.
     */
    String seen = "";
    Host host;

    @Before
    public void listen() {
        host = new Host();
        IntentFilter f = new IntentFilter(M + "broadcast.ERROR");
        for (String a : "LOADED NOT_LOADED EXPANDED SAVED".split(" ")) {
            f.addAction(M + "broadcast.PLAYLIST_" + a);
        }
        // A filter must list every category an intent carries, so the default category is added
        // for broadcasts that carry it.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Strips M and the 10 characters of "broadcast." and then "PLAYLIST_": M +
                // "broadcast.PLAYLIST_SAVED" becomes "SAVED", and M + "broadcast.ERROR" becomes
                // "ERROR".
                String name = i.getAction().substring(M.length() + 10).replace("PLAYLIST_", "");
                // LOADED logs the stored status (for example FRESH); the others log their STATUS
                // extra, and when that is missing only the name is logged, as in "EXPANDED; ".
                String status = name.equals("LOADED") ? status().name() : i.getStringExtra(X + "STATUS");
                seen += name + ((status == null) ? "" : " " + status) + "; ";
            }
        }, f);
    }

    PlaylistStatus status() {
        return Audio574426_PlaylistManager.readStatus(host.app);
    }

    File file() {
        return host.app.getFileStreamPath("Audio574426_playlist.json");
    }

    String saved() throws Exception {
        return new String(Files.readAllBytes(file().toPath()));
    }

    void write(String text) throws Exception {
        Files.write(file().toPath(), text.getBytes());
    }

    String row(int i) {
        View row = host.rowView(i);
        // A row's title, followed by its status only when shown, for example "Saved 1 Playing".
        return Host.text(row, R.id.title) + (Host.visible(row, R.id.status) ? " " + Host.text(row, R.id.status) : "");
    }

    void prefs(String name, String key, String value) {
        host.app.getSharedPreferences(name, 0).edit().putString(key, value).commit();
    }

    /** A CANCEL that comes while the manager's work waits on its (held) worker thread. */
    void cancelRunning() {
        Looper worker = ReflectionHelpers.getField(host.service(Audio574426_PlaylistManager.class), "mServiceLooper");
        shadowOf(worker).pause();
        host.deliverStarted();
        host.deliver(new Intent(M + "action.CANCEL", null, host.app, Audio574426_PlaylistManager.class));
        // Unpausing and then settling lets the cancelled work finish and send its ERROR broadcast.
        shadowOf(worker).unPause();
        host.settle();
    }

    /** The screen's EXPAND, without saving after it. */
    Intent expand() {
        Intent expand = new Intent(M + "action.EXPAND", null, host.app, Audio574426_PlaylistManager.class);
        // The four extras name the bundled track arrays the expansion reads.
        return expand.putExtra(X + "FILES_RES_ID", R.array.Audio574426_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio574426_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio574426_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio574426_track_types);
    }

    /** Refresh's spinner: its action view. */
    boolean spinning() {
        // Lays out first so isShown reflects the current state of the menu item's action view.
        host.layout();
        View view = ((MenuItem) ReflectionHelpers.getField(host.activity, "refreshItem")).getActionView();
        return (view instanceof ProgressBar) && view.isShown();
    }

    @Test
    public void firstLaunchExpandsShowsSavedModesAndSaves() throws Exception {
        // Set before launch; with no saved file the list is expanded and saved, and the preset
        // repeat mode shows on the indicator.
        prefs(P + "AudioActivity", "REPEAT_MODE", "ONE_TRACK");
        host.launch();
        assertEquals("NOT_LOADED NOT_FOUND; EXPANDED; SAVED; ", seen);
        assertEquals("Live Stream", row(3));
        assertEquals("ic_repeat_one_black_24dp", host.iconName(R.id.indicator_repeat));
        assertTrue(saved().contains("\"title\":\"Live Stream\""));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void refreshSavesScrollAndExpandsWithSpinner() {
        host.launch();
        // The file is removed and seen cleared so that only the refresh's own broadcasts, and the
        // file it writes again, are checked.
        file().delete();
        seen = "";
        assertFalse(host.activity.getPreferences(0).contains("listIndex"));
        shadowOf(host.activity).clickMenuItem(R.id.refresh);
        assertTrue(spinning());
        // Refresh stores the list's scroll position, 0 here, under listIndex before expanding.
        assertEquals(0, host.activity.getPreferences(0).getInt("listIndex", -1));
        host.settle();
        assertFalse(spinning());
        assertEquals("EXPANDED; SAVED; ", seen);
        assertTrue(file().exists());
    }

    /** A list saved ageMillis ago: "Saved 0" and "Saved 1", the second current. */
    void writeSaved(long ageMillis) throws Exception {
        // Written with single quotes for readability and turned into JSON by swapping them for
        // double quotes; the timestamp is the current time minus ageMillis.
        write(("{'timestamp':" + (System.currentTimeMillis() - ageMillis) + ",'id':'Audio574426/playlist_0','version':0,"
                + "'shuffleMode':'SEQUENTIAL','repeatMode':'OFF','currentIndex':1,'items':[{'uri':'tone_a.wav',"
                + "'title':'Saved 0','type':'ASSET'},{'uri':'tone_b.wav','title':'Saved 1','type':'ASSET'}]}").replace('\'', '"'));
    }

    @Test
    public void launchWithinADayLoadsSavedTrackAndModes() throws Exception {
        // One hour old is within a day, so the file loads as FRESH; Play then starts the saved
        // current index 1.
        writeSaved(3600000);
        prefs(P + "AudioActivity", "PLAYLIST_MODE", "SHUFFLE");
        host.launch();
        assertTrue(seen, seen.startsWith("LOADED FRESH; "));
        assertEquals("Saved 0", row(0));
        // With SHUFFLE preset and repeat off, the two indicators must have different tints.
        assertFalse(host.tint(R.id.indicator_shuffle).equals(host.tint(R.id.indicator_repeat)));
        host.click(R.id.play);
        assertEquals("Saved 1 Playing", row(1));
    }

    void expandsAfter(String status) throws Exception {
        host.launch();
        assertTrue(seen, seen.startsWith("NOT_LOADED " + status + "; EXPANDED; "));
        assertEquals("Tone A (440 Hz)", row(0));
        assertTrue(saved().contains("Tone A (440 Hz)"));
    }

    @Test
    public void olderFileIsStaleAndExpanded() throws Exception {
        // One day plus one minute old makes the file STALE, so the bundled list is expanded and
        // saved over it.
        writeSaved(86400000L + 60000);
        expandsAfter("STALE");
    }

    @Test
    public void unreadableFileIsErrorLoading() throws Exception {
        // A cut-off JSON document gives ERROR_LOADING, then expansion.
        write("{\"timestamp\":");
        expandsAfter("ERROR_LOADING");
    }

    @Test
    public void stopSavesUnlessSavingAndRestartReloads() throws Exception {
        host.launch();
        host.tapRow(1);
        seen = "";
        host.controller.pause().stop();
        host.settle();
        // Stopping with row 1 playing saves currentIndex 1; the restart then loads the file as
        // FRESH and saves again.
        assertTrue(saved().contains("\"currentIndex\":1"));
        host.controller.restart().start().resume();
        host.settle();
        assertEquals("SAVED; LOADED FRESH; SAVED; ", seen);
        // Marks the manager's own preferences (M without its trailing dot) as SAVING; stopping
        // must then start no SAVE, checked over every started service.
        prefs(M.substring(0, M.length() - 1), "STATUS", "SAVING");
        host.controller.pause().stop();
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
            assertFalse(i.getAction(), (M + "action.SAVE").equals(i.getAction()));
        }
    }

    @Test
    public void restartAfterUnsavedExpansionExpands() {
        host.launch();
        host.controller.pause().stop();
        host.settle();
        // An expansion with no save after it leaves the status EXPANDED, so the restart expands
        // and saves again instead of loading.
        host.deliver(expand());
        host.settle();
        assertEquals(PlaylistStatus.EXPANDED, status());
        seen = "";
        host.controller.restart().start().resume();
        host.settle();
        assertEquals("EXPANDED; SAVED; ", seen);
    }

    @Test
    public void cancelStopsARunningLoad() {
        // Built without Host.launch(), and the initial load is the work that gets cancelled.
        host.controller = Robolectric.buildActivity(Audio574426.class).setup();
        host.activity = host.controller.get();
        cancelRunning();
        assertEquals("ERROR CANCELLED_LOADING; ", seen);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void cancelStopsARunningExpansion() {
        host.launch();
        seen = "";
        // Refresh starts an expansion, which the CANCEL then stops.
        shadowOf(host.activity).clickMenuItem(R.id.refresh);
        cancelRunning();
        assertEquals("ERROR CANCELLED_EXPANDING; ", seen);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void expansionAndLoadKeepServiceTrack() {
        host.launch();
        host.tapRow(1);
        host.menu(R.id.refresh);
        // Refresh keeps the playing row marked.
        assertEquals("Tone B (660 Hz) Playing", row(1));
        host.controller.pause().stop();
        // While stopped, 2500 ms lets the service move from row 1 to row 2, and the reload after
        // restart shows row 2 as playing.
        host.waitMillis(2500);
        host.controller.restart().start().resume();
        host.settle();
        host.layout();
        assertEquals("Tone B (660 Hz)", row(1));
        assertEquals("Remote Tone (550 Hz) Playing", row(2));
    }

    /** The system ends the playback service; the next intent to it creates a new one. */
    AudioService freshService() {
        host.endService(AudioService.class);
        return host.service(AudioService.class);
    }

    @Test
    public void serviceWithoutListTakesExpandedOrLoaded() {
        host.launch();
        // The activity is destroyed, so the new service can get a list only from the manager or a
        // load intent.
        host.controller.pause().stop().destroy();
        host.settle();
        AudioService service = freshService();
        Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(host.app);
        empty.id = "Audio574426/playlist_0";
        // An empty list with the screen's playlist id is set as current, and the expansion that
        // follows gives the service all four tracks.
        Audio574426_PlaylistManager.setCurrentPlaylist(empty.build());
        host.deliver(expand());
        host.settle();
        assertEquals(4, service.getPlaylist().size());
        service = freshService();
        // A new service gets PLAY for index 2 with only the list's id and a pending intent that
        // loads the saved file; after 200 ms it plays row 2 from that file.
        host.deliver(new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYLIST_ID", empty.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio574426_PlaylistManager.createLoadIntent(host.app, file().getName()), 0)));
        host.waitMillis(200);
        assertEquals("Remote Tone (550 Hz)", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }
}
