/*
 * Drives playback from the screen's controls and checks both the AudioService's state and what the
 * screen shows, stepping time forward with Host.waitMillis. Next and Previous are checked in list
 * order, in a fixed shuffle order, and when the screen's list is not the one playing. Later tests
 * call Playlist.next/previous and TimeFormatter.format directly, tracing wrap-around and the
 * repeat modes by index. setUp only creates the Host, leaving each test to build the activity.
 */
package com.renverix.arijit.singh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;

    /**
     * No launch here, because one test builds the activity itself without Host.launch().
     */
    @Before
    public void setUp() {
        host = new Host();
    }

    @Test
    public void tappingARowPlaysItAndTheTimeCountsUp() {
        host.launch();
        host.tapRow(1);
        assertEquals("Tone B (660 Hz)", shown(R.id.track_title));
        assertTrue(service().isPlaying());
        // The seek bar's maximum is the track length in milliseconds; the total reads "0:02"
        // because TimeFormatter drops leftover milliseconds, as its own test shows.
        assertEquals(Host.TRACK_MILLIS, ((SeekBar) host.activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:02", shown(R.id.time_total));
        assertEquals("Playing", Host.text(host.rowView(1), R.id.status));
        assertTrue(Host.visible(decor(), R.id.pause));
        assertFalse(Host.visible(decor(), R.id.play));
        // 1100 ms passes one whole second, so the current time reads "0:01" after truncation.
        host.waitMillis(1100);
        assertEquals("0:01", shown(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayGoesOnWhereItStopped() {
        host.launch();
        host.tapRow(0);
        host.waitMillis(800);
        host.click(R.id.pause);
        int left = service().getPosition();
        // Paused after 800 ms; the 700 ms lower bound leaves slack for timing.
        assertTrue(service().isPaused() && (left >= 700));
        assertTrue(Host.visible(decor(), R.id.play));
        assertEquals("Paused", Host.text(host.rowView(0), R.id.status));
        // While paused the current time blinks: hidden 600 ms after the pause, shown again by 1100
        // ms.
        host.waitMillis(600);
        assertEquals(View.INVISIBLE, host.activity.findViewById(R.id.time_current).getVisibility());
        host.waitMillis(500);
        assertTrue(Host.visible(decor(), R.id.time_current));
        host.click(R.id.play);
        assertTrue(service().isPlaying());
        // Play resumes within 200 ms of the paused position instead of starting the track over.
        assertTrue(service().getPosition() >= left && service().getPosition() < left + 200);
        assertTrue(Host.visible(decor(), R.id.pause));
    }

    @Test
    public void nextAndPreviousWhilePlayingFollowTheListAndTheShuffleOrder() {
        host.launch();
        host.tapRow(0);
        // From row 0: Next gives row 1, Previous row 0, and a second Previous wraps to row 3, the
        // Live Stream.
        host.click(R.id.next);
        assertEquals("Tone B (660 Hz)", shown(R.id.track_title));
        host.click(R.id.prev);
        host.click(R.id.prev);
        assertEquals("Live Stream", shown(R.id.track_title));
        assertTrue(service().isPlaying());
        host.click(R.id.indicator_shuffle);
        // The order is set after the click, since turning shuffle on sets an order of its own.
        // From track 3 at position 0, Next gives 1 (Tone B); Previous returns to 3, and a second
        // Previous wraps to the last entry, 2 (Remote Tone).
        service().getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(3, 1, 0, 2));
        host.click(R.id.next);
        assertEquals("Tone B (660 Hz)", shown(R.id.track_title));
        host.click(R.id.prev);
        host.click(R.id.prev);
        assertEquals("Remote Tone (550 Hz)", shown(R.id.track_title));
    }

    @Test
    public void nextAndPreviousWhenNotPlayingThisListMoveTheSelection() {
        host.launch();
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("Other/playlist_0", "Other");
        other.setTracks(new String[] { "tone_b.wav" }, new String[] { "Other" }, null, new String[] { "asset" });
        // The service plays another one-track list, so Next and Previous on this screen only move
        // the bold selection, wrapping from row 0 back to row 3, and playback stays stopped.
        service().setPlaylist(other.build());
        host.click(R.id.next);
        assertTrue(bold(0));
        host.click(R.id.prev);
        assertTrue(bold(3) && !bold(0));
        assertTrue(service().isStopped());
    }

    @Test
    public void nextWithNoListSaysSo() {
        // Built directly instead of through host.launch(), and Next is then expected to report
        // that there is no playlist.
        host.controller = Robolectric.buildActivity(Audio574426.class).setup();
        host.activity = host.controller.get();
        host.click(R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheSeekBarMovesPlayback() {
        host.launch();
        host.tapRow(0);
        host.seek(1500);
        // After seeking to 1500 ms the position must land within a 200 ms window, and the time
        // shows "0:01" after truncation.
        assertTrue(service().getPosition() >= 1500 && service().getPosition() < 1700);
        assertEquals("0:01", shown(R.id.time_current));
    }

    @Test
    public void aFinishedTrackAdvancesByTheRepeatMode() {
        host.launch();
        // With repeat off, row 2 ends within 2300 ms and the Live Stream follows; when that ends
        // as the last row, playback stops with no track shown.
        host.tapRow(2);
        host.waitMillis(2300);
        assertEquals("Live Stream", shown(R.id.track_title));
        host.waitMillis(2300);
        assertEquals("No track", shown(R.id.track_title));
        assertTrue(service().isStopped());

        // One click sets ONE_TRACK, so row 1 restarts itself when it ends, back under the first
        // second.
        host.click(R.id.indicator_repeat);
        host.tapRow(1);
        host.waitMillis(2300);
        assertEquals("Tone B (660 Hz)", shown(R.id.track_title));
        assertTrue(service().isPlaying() && (service().getPosition() < 1000));

        // A second click sets ALL_TRACKS, so the last row wraps to row 0 when it ends.
        host.click(R.id.indicator_repeat);
        host.tapRow(3);
        host.waitMillis(2300);
        assertEquals("Tone A (440 Hz)", shown(R.id.track_title));
    }

    @Test
    public void menuStopStopsAndShowsNoTrack() {
        host.launch();
        host.tapRow(0);
        host.menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals("No track", shown(R.id.track_title));
        assertTrue(Host.visible(decor(), R.id.play));
        // Stop also hides the row's status text.
        assertFalse(Host.visible(host.rowView(0), R.id.status));
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() {
        // Set before launch so the player throws for the remote uri; the error then replaces the
        // track title and the service stays stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8000/remote_tone.wav"), new IOException("gone"));
        host.launch();
        host.tapRow(2);
        assertEquals("Unable to play Remote Tone (550 Hz)", shown(R.id.track_title));
        assertTrue(service().isStopped());
        assertTrue(Host.visible(decor(), R.id.play));
    }

    @Test
    public void playlistAdvancesByRepeatModeAndWraps() {
        // Each result becomes the current index, as the calls that follow show. Sequential, repeat
        // OFF: the first MANUAL next gives 0; at 2 a COMPLETED next returns -1 while MANUAL wraps
        // to 0; previous from 0 wraps to 2. ONE_TRACK repeats 2 only on COMPLETED, and MANUAL
        // still moves to 0. ALL_TRACKS wraps a COMPLETED next from 2 to 0.
        Playlist p = list(3);
        assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));
        p.setCurrentIndex(2);
        assertEquals(-1, p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.previous());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, p.previous());
        assertEquals(0, p.next(Playlist.AdvanceReason.COMPLETED));
    }

    @Test
    public void playlistInShuffleModeFollowsItsOrder() {
        // Order 2,0,3,1: the first next gives its first entry 2, then 0. Current 1 is the last
        // entry, so next wraps to 2; previous from 2 wraps to 1, then 3. A fifth item added to the
        // list grows the order to 5 on the next call.
        Playlist p = list(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        assertEquals(2, p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.next(Playlist.AdvanceReason.MANUAL));
        p.setCurrentIndex(1);
        assertEquals(2, p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.previous());
        assertEquals(3, p.previous());
        p.items.add(new AudioItem("t4", "t4", "", AudioItem.Type.FILE));
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(5, p.shuffleOrder.size());
    }

    @Test
    public void timesShowMinutesAndSecondsThenHours() {
        // Negative times show as "0:00", milliseconds are dropped, and hours appear from 3600000
        // on; 36123000 ms is 10 h 2 min 3 s.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:03", TimeFormatter.format(36123000));
    }

    /**
     * Items are named t0 to t(size-1), with the same strings used as titles and null for the other
     * two arrays.
     */
    private static Playlist list(int size) {
        String[] names = new String[size];
        for (int i = 0; i < size; i++) {
            names[i] = "t" + i;
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/playlist_0", "Test");
        expander.setTracks(names, names, null, null);
        return expander.build();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private View decor() {
        return host.activity.getWindow().getDecorView();
    }

    private String shown(int id) {
        return Host.text(decor(), id);
    }

    /**
     * True when the row title's typeface has the BOLD bit; a null typeface counts as not bold.
     */
    private boolean bold(int row) {
        Typeface face = ((TextView) host.rowView(row).findViewById(R.id.title)).getTypeface();
        return (face != null) && ((face.getStyle() & Typeface.BOLD) != 0);
    }
}
