package com.renverix.arijit.singh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String NL = System.lineSeparator();
    private static final String STREAM_DESC = "[Description] [The local stream server's looping broadcast] [OK]";

    private final Host host = new Host();
    private final AtomicReference<String> body = new AtomicReference<>(), agent = new AtomicReference<>();
    /**
     * 200 unless a test asks for an error status.
     */
    private final AtomicInteger code = new AtomicInteger(200);

    private static String shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is dismissed, or a progress dialog, fails here instead of giving text.
        assertTrue((dialog instanceof AlertDialog) && dialog.isShowing());
        return Host.dialogText(dialog);
    }

    private AudioItem item(int row) {
        RecyclerView list = host.activity.findViewById(R.id.recycler);
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    @Test
    public void bundledTrackShowsItsEmbeddedTitle() {
        host.launch();
        host.contextMenu(0, 6);
        assertEquals("[Track info] [Tone A (440 Hz)" + NL + NL + "Sine 440 Hz] [Description] [A short bundled tone] [OK]", shown());
    }

    @Test
    public void bundledTrackWithoutTitleShowsTitleAndDescription() {
        host.launch();
        host.contextMenu(1, 6);
        assertEquals("[Track info] [Tone B (660 Hz)] [Description] [Another short bundled tone] [OK]", shown());
    }

    @Test
    public void remoteFileShowsTheTitleReadFromItsUrl() {
        host.launch();
        host.contextMenu(2, 6);
        assertEquals("[Track info] [Remote Tone (550 Hz)" + NL + NL + "Sine 550 Hz] [Description] [A file on the local audio host] [OK]", shown());
    }

    /** The dialog's figures, as the stub server's own 7.html gives them. */
    private static String streamText(String html) {
        // The limit of 7 keeps commas inside the title: "5,1,7,32,3,128,Artist - Song, Live Mix"
        // splits into six figures and "Artist - Song, Live Mix".
        String[] f = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Field order: current listeners, status (0 means offline), peak, max, unique, bitrate,
        // title; the example above gives "5 current listeners (3 unique)" and "Bitrate: 128 kbps".
        return "[Track info] [Live Stream" + NL + NL + f[6] + "] [Stream] ["
                + (f[1].equals("0") ? "Stream is offline" : "Stream is online") + NL
                + f[0] + " current listeners (" + f[4] + " unique)" + NL + "Peak listeners: " + f[2] + NL
                + "Max listeners: " + f[3] + NL + "Bitrate: " + f[5] + " kbps] " + STREAM_DESC;
    }

    private static String stats() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8000/7.html").openStream()) {
            return new String(in.readAllBytes(), "ISO-8859-1");
        }
    }

    @Test
    public void liveStreamShowsTheServersFigures() throws Exception {
        host.launch();
        // The page is read on both sides of the choice, since the dialog's figures come from a
        // fetch in between.
        String before = stats();
        host.contextMenu(3, 6);
        String after = stats();
        String text = shown();
        // Other listeners may come or go meanwhile: the figures are those of one of the moments.
        assertTrue(text, text.equals(streamText(before)) || text.equals(streamText(after)));
    }

    @Test
    public void missingAssetClosesTheProgressDialog() {
        host.launch();
        // The bundled row now names an asset that does not exist.
        item(1).uri = "missing.wav";
        host.contextMenu(1, 6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The progress dialog is still the latest and dismissed: no info dialog replaced it and
        // none is left spinning.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void badOrUnreachableStatsGiveJustTitleAndDescription() throws Exception {
        body.set("<html><body>not,a,stats</body></html>");
        HttpServer server = serve();
        int closed;
        // Closing the socket frees the port, so nothing listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        try {
            host.launch();
            // First a page that is not stats, then a port with nothing behind it; both must fall
            // back to title and description.
            for (int port : new int[] { server.getAddress().getPort(), closed }) {
                item(3).uri = "http://127.0.0.1:" + port + "/stream";
                host.contextMenu(3, 6);
                assertEquals("[Track info] [Live Stream] " + STREAM_DESC, shown());
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                host.settle();
            }
        } finally {
            server.stop(0);
        }
    }

    /** Chooses the row's Track info while the lookup waits in the queue; the latch lets it run. */
    private CountDownLatch chooseTrackInfoHeld(int row) {
        CountDownLatch hold = new CountDownLatch(1);
        // One blocking task per possible worker, so a task queued after them cannot start until
        // the latch opens.
        for (int i = 0; i < host.tasks.getMaximumPoolSize(); i++) {
            host.tasks.execute(() -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        ContextMenuBuilder menu = new ContextMenuBuilder(host.activity);
        host.rowView(row).createContextMenu(menu);
        // Chosen through the row's real menu, so the item carries the ids the row built.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                host.activity.onContextItemSelected(menu.getItem(i));
            }
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return hold;
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        host.launch();
        CountDownLatch hold = chooseTrackInfoHeld(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Kept before cancelling, so the check below is on the task that was started.
        AsyncTask lookup = host.activity.trackInfoTask;
        progress.cancel();
        // Idling the main looper runs the cancel handling while the lookup still waits; only then
        // is the latch opened.
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        host.settle();
        assertTrue(lookup.isCancelled());
        assertFalse(progress.isShowing());
        // Still the same dialog: nothing was opened after the cancel.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rotatingDuringTheLookupOfABundledTrackStillShowsItsInfo() {
        host.launch();
        // Released and rotated at once, before settle, so the result arrives for the recreated
        // screen.
        chooseTrackInfoHeld(0).countDown();
        host.rotate();
        assertTrue(shown().contains("Sine 440 Hz"));
    }

    @Test
    public void rotationKeepsTheDialogsFields() {
        host.launch();
        host.contextMenu(3, 6);
        Dialog before = ShadowDialog.getLatestDialog();
        String text = shown();
        assertTrue(text, text.contains("[Stream] [Stream is"));
        host.rotate();
        // The dialog is rebuilt as a new instance but with the same text.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertEquals(text, shown());
    }

    private HttpServer serve() throws Exception {
        // Port 0 picks a free port, which getAddress then reports.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            agent.set(exchange.getRequestHeaders().getFirst("User-Agent") + " " + exchange.getRequestURI().getPath());
            byte[] bytes = body.get().getBytes("ISO-8859-1");
            // The length is the byte count of the ISO-8859-1 body.
            exchange.sendResponseHeaders(code.get(), bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private TrackInfo lookup(String uri) {
        // A one-element array, since the lambda cannot assign a local.
        TrackInfo[] found = new TrackInfo[1];
        new ShoutcastTrackInfoTask(info -> found[0] = info).execute(uri);
        // settle runs the background work and the posted result.
        host.settle();
        return found[0];
    }

    @Test
    public void shoutcastStatsAreParsedFieldByField() throws Exception {
        body.set("<html><body>5,1,7,32,3,128,Artist - Song, Live Mix</body></html>\n");
        HttpServer server = serve();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            TrackInfo info = lookup(stream);
            // The request must carry a Mozilla user agent and go to /7.html on the host and port
            // of the stream URL.
            assertTrue(agent.get(), agent.get().startsWith("Mozilla/") && agent.get().endsWith(" /7.html"));
            assertEquals("Artist - Song, Live Mix", info.getSongTitle());
            assertEquals("5 1 7 32 3 128", info.currentListeners + " " + info.status + " " + info.peakListeners + " "
                    + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
            // Six fields with no title, a non-numeric peak, or a 404 each give the shared empty
            // instance.
            body.set("5,1,7,32,3,128");
            assertSame(TrackInfo.empty(), lookup(stream));
            body.set("5,1,x,32,3,128,Song");
            assertSame(TrackInfo.empty(), lookup(stream));
            body.set("5,1,7,32,3,128,Song");
            code.set(404);
            assertSame(TrackInfo.empty(), lookup(stream));
        } finally {
            server.stop(0);
        }
    }
}
