/*
 * Launches the player screen and checks its idle state before anything plays: the action bar
 * title, the first and last of the four list rows, the empty track title with a zero total time,
 * Play shown with Pause hidden, and the controls bar's background matching the primary colour.
 */
package com.renverix.arijit.singh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launchShowsTheTracksAndIdleControls() {
        Host host = new Host();
        Audio574426 activity = host.launch();
        assertEquals("Audio Player", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Tone A (440 Hz)", Host.text(host.rowView(0), R.id.title));
        assertEquals("Live Stream", Host.text(host.rowView(3), R.id.title));
        // The track title, times and play buttons sit outside the list rows, so they are looked up
        // from the window's decor view rather than from a row.
        assertEquals("No track", Host.text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", Host.text(activity.getWindow().getDecorView(), R.id.time_total));
        assertTrue(Host.visible(activity.getWindow().getDecorView(), R.id.play));
        assertFalse(Host.visible(activity.getWindow().getDecorView(), R.id.pause));
        // The music controls bar takes the toolbar's colour (colorPrimary).
        assertEquals(activity.getResources().getColor(R.color.primary),
                ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
    }
}
