/*
 * Checks that the shuffle and repeat modes, changed from the indicator buttons or from the options
 * menu, reach three places: the screen (toast, icon, tint), the preferences file named after
 * AudioActivity, and the AudioService's playlist. The activity's own playlist is read by
 * reflection from its private "playlist" field and compared with the service's. The share tests
 * read the text of the ACTION_SEND intent the activity starts, choosing between the playing item,
 * the list's current item and the app title. The last test checks AudioItem's sharing and caching
 * rules directly.
 */
package com.renverix.arijit.singh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    /**
     * Uri of list row 2; the share text is expected to end with it because that item is not
     * bundled with the app.
     */
    private static final String REMOTE = "http://127.0.0.1:8000/remote_tone.wav";
    private Host host;

    /**
     * Every test starts from a launched screen, so the list holds the four default tracks and
     * nothing has been played yet.
     */
    @Before
    public void setUp() {
        host = new Host();
        host.launch();
    }

    @Test
    public void shuffleButtonTogglesSharesTheOrderAndIsKept() {
        // The off tint is captured at runtime and compared later, not checked against a fixed
        // colour.
        String off = host.tint(R.id.indicator_shuffle);
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        String on = host.tint(R.id.indicator_shuffle);
        assertNotEquals(off, on);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        Playlist served = service().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, served.shuffleMode);
        // The service's shuffle order covers all four tracks and equals the activity's, so both
        // sides step through one shared order.
        assertEquals(4, served.shuffleOrder.size());
        assertEquals(local().shuffleOrder, served.shuffleOrder);

        // Rotation recreates the activity; the on tint and the SHUFFLE mode must survive it.
        host.rotate();
        assertEquals(on, host.tint(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, local().shuffleMode);
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, host.tint(R.id.indicator_shuffle));
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
    }

    @Test
    public void repeatButtonCyclesWithToastsAndIcons() {
        String offTint = host.tint(R.id.indicator_repeat);
        // Each row holds the expected toast, icon resource name, and mode name as stored in
        // preferences and returned by the service. Three clicks cycle OFF to ONE_TRACK to
        // ALL_TRACKS and back to OFF; ALL_TRACKS and OFF share one icon and differ only by tint.
        String[][] steps = {
            { "Repeating the current song", "ic_repeat_one_black_24dp", "ONE_TRACK" },
            { "Repeating all songs", "ic_repeat_black_24dp", "ALL_TRACKS" },
            { "Repeat is off", "ic_repeat_black_24dp", "OFF" },
        };
        for (String[] step : steps) {
            host.click(R.id.indicator_repeat);
            assertEquals(step[0], ShadowToast.getTextOfLatestToast());
            assertEquals(step[1], host.iconName(R.id.indicator_repeat));
            assertEquals(step[2], prefs().getString("REPEAT_MODE", null));
            assertEquals(step[2], service().getRepeatMode().name());
            // The indicator must have the off tint exactly when the step is OFF; for ALL_TRACKS
            // both sides are false, for OFF both are true.
            assertEquals(step[2].equals("OFF"), offTint.equals(host.tint(R.id.indicator_repeat)));
        }
    }

    @Test
    public void menuModesChangeWithoutToastAndAreChecked() {
        // Toast count taken before the menu picks, since menu changes must show no toast, unlike
        // the indicator buttons.
        int toasts = ShadowToast.shownToastCount();
        host.menu(R.id.shuffle_mode_on);
        host.menu(R.id.repeat_mode_all);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // A freshly built and prepared menu is used so the checked items come from
        // onPrepareOptionsMenu and the current modes.
        Menu menu = preparedMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());

        host.menu(R.id.repeat_mode_single);
        host.menu(R.id.shuffle_mode_off);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // A repeat change from the menu also updates the indicator's icon.
        assertEquals("ic_repeat_one_black_24dp", host.iconName(R.id.indicator_repeat));
        menu = preparedMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        host.menu(R.id.repeat_mode_off);
        assertTrue(preparedMenu().findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shareMenuSendsWhatIsPlayingElseTheListElseTheTitle() {
        // Nothing has been played or picked yet, so the share falls back to the app title.
        host.menu(R.id.share);
        assertEquals("Listening to Audio Player", sharedText());
        host.tapRow(2);
        host.menu(R.id.share);
        // The remote row shares its title followed by its uri; the bundled row 0 shares only its
        // title.
        assertEquals("Listening to Remote Tone (550 Hz) " + REMOTE, sharedText());
        host.tapRow(0);
        host.menu(R.id.share);
        assertEquals("Listening to Tone A (440 Hz)", sharedText());
        host.tapRow(3);
        // After Stop nothing plays, yet the share still names row 3, taken from the list's current
        // item.
        host.menu(R.id.stop);
        host.menu(R.id.share);
        assertEquals("Listening to Live Stream http://127.0.0.1:8000/stream", sharedText());
    }

    @Test
    public void rowShareSendsThatRowsItem() {
        // Builds row 3's context menu only to check the title of its entry in group 4, the same
        // group contextMenu(row, 4) uses to share.
        ContextMenuBuilder menu = new ContextMenuBuilder(host.activity);
        host.rowView(3).createContextMenu(menu);
        assertEquals("Share", shareTitle(menu));
        host.contextMenu(3, 4);
        assertEquals("Listening to Live Stream http://127.0.0.1:8000/stream", sharedText());
        host.contextMenu(1, 4);
        assertEquals("Listening to Tone B (660 Hz)", sharedText());
    }

    @Test
    public void listeningToTextBracketsTheCreditsAndFallsBackToTheUri() {
        // local() returns the activity's own playlist object, so editing its item changes what the
        // next share reads.
        AudioItem remote = local().getItem(2);
        remote.ensemble = "E";
        remote.conductor = "D";
        host.contextMenu(2, 4);
        // Credits are bracketed after the title: ensemble, then conductor.
        assertEquals("Listening to Remote Tone (550 Hz) (E, D) " + REMOTE, sharedText());
        remote.ensemble = "";
        remote.composer = "C";
        host.contextMenu(2, 4);
        // With an empty ensemble the composer takes its place: "(C, D)".
        assertEquals("Listening to Remote Tone (550 Hz) (C, D) " + REMOTE, sharedText());
        local().getItem(1).title = "";
        host.contextMenu(1, 4);
        // With an empty title the text falls back to the item's uri, even for a bundled asset
        // whose uri is otherwise not shared.
        assertEquals("Listening to tone_b.wav", sharedText());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // Nothing has played since launch, so there is no current track to scroll to.
        host.menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyNonBundledItemsShareTheirUriAndOnlyRemoteFilesAreCached() {
        // Type.parse is given lower-case names; only the asset keeps its uri unshared, and only
        // the file type is cacheable.
        AudioItem asset = new AudioItem("a.wav", "A", "", AudioItem.Type.parse("asset"));
        AudioItem file = new AudioItem(REMOTE, "F", "", AudioItem.Type.parse("file"));
        AudioItem stream = new AudioItem("http://127.0.0.1:8000/stream", "S", "", AudioItem.Type.parse("stream"));
        assertFalse(asset.shareUri());
        assertTrue(file.shareUri() && stream.shareUri());
        assertFalse(asset.isCacheable() || stream.isCacheable());
        assertTrue(file.isCacheable());
    }

    /**
     * Returns the title of the first item in group 4, or an empty string when there is none, which
     * then fails the caller's assertion.
     */
    private String shareTitle(ContextMenuBuilder menu) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 4) {
                return menu.getItem(i).getTitle().toString();
            }
        }
        return "";
    }

    private Menu preparedMenu() {
        MenuBuilder menu = new MenuBuilder(host.activity);
        host.activity.onCreateOptionsMenu(menu);
        host.activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Takes the next started activity, so each share must be read exactly once or a later read
     * would see an earlier intent.
     */
    private String sharedText() {
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private Playlist local() {
        return ReflectionHelpers.getField(host.activity, "playlist");
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private SharedPreferences prefs() {
        // The preferences file name is fixed here to the one the mode tests expect, not derived
        // from the activity class under test.
        return host.app.getSharedPreferences("com.renverix.arijit.singh.AudioActivity", Context.MODE_PRIVATE);
    }
}
