package com.renverix.arijit.singh;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of running the app under Robolectric, which Android does on a device: it
 * creates the services that the app starts or binds and delivers their intents, stands in for the
 * device's media decoder (a duration for every source, the title a WAV file's INFO chunk holds),
 * and launches and drives the screen as a user would. Shared by the README's start and the tests.
 */
final class Host {
    /**
     * The duration that every media source reports (see the media info provider below).
     */
    static final int TRACK_MILLIS = 2000;
    static final String PACKAGE = "com.renverix.arijit.singh";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's AsyncTasks run here, so settle can count active and queued tasks. With an
     * unbounded queue the pool never grows past 4.
     */
    final ThreadPoolExecutor tasks = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Kept by identity: one object listed twice is delivered once, while two separate starts with
     * equal content are both delivered.
     */
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    /**
     * Each start gets a new id, as the system gives.
     */
    private int startId;
    ActivityController<Audio574426> controller;
    Audio574426 activity;

    Host() {
        // A new process: the support library's broadcast manager and the app's static registries
        // start empty (Robolectric keeps static fields from one test to the next).
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        Audio574426_PlaylistManager.setCurrentPlaylist(null);
        // Without this, AsyncTask work would run on Robolectric's own executor, where settle
        // cannot see it.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The device: external storage mounted; write-settings access off until the user allows it;
        // a media store that takes the file path a legacy-storage app (target 27) gives. Robolectric's
        // FakeMediaProvider enforces scoped storage ("Mutation of _data is not allowed") and throws
        // when a delete finds no row: without it the resolver records each insert and delete.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal("media", null);
        allowWriteSettings(false);
        // These are the intents the app binds with. deliverStarted must skip exactly these, or a
        // bind would also run as a start command.
        bindable(AudioService.class, PACKAGE + ".audio.action.START", PACKAGE + ".audio.action.PLAY");
        bindable(AudioCacheService.class, (String) null);
    }

    /** The system's "Modify system settings" switch for the app (what Settings.System.canWrite reads). */
    void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), PACKAGE, allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // One instance per class, kept until endService or settle destroys it. The next use then
        // creates a fresh one.
        ServiceController<? extends Service> c = services.get(cls.getName());
        if (c == null) {
            // Only onCreate runs here; start commands come from deliver.
            c = Robolectric.buildService(cls).create();
            services.put(cls.getName(), c);
        }
        return (T) c.get();
    }

    private void bindable(Class<? extends Service> cls, String... actions) {
        Service s = service(cls);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            // The binder is taken from the instance that exists now.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), s.onBind(intent));
        }
    }

    /** The system ends a service (its process is reclaimed). */
    void endService(Class<? extends Service> cls) {
        // The service must be running: otherwise remove returns null and this throws.
        services.remove(cls.getName()).destroy();
    }

    /** Delivers one start intent, as the system does for startService and PendingIntent.send. */
    @SuppressWarnings("unchecked")
    void deliver(Intent intent) {
        try {
            // An unknown component class is a test failure, not a checked exception.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(cls);
            services.get(cls.getName()).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Delivers the intents started so far without waiting for their work. Robolectric lists bind
     * intents with them: those only bind (the services are bound already), and an intent object
     * that was both started and bound is delivered once.
     */
    void deliverStarted() {
        // getNextStartedService consumes Robolectric's list, so each started intent is seen once.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            boolean bindOnly = (PACKAGE + ".audio.action.START").equals(i.getAction())
                    || ((i.getAction() == null) && i.getComponent().getClassName().equals(AudioCacheService.class.getName()));
            if (!bindOnly && delivered.add(i)) {
                deliver(i);
            }
        }
    }

    /** Runs everything the app started until nothing is left to do: services, tasks, broadcasts. */
    void settle() {
        // Three quiet passes in a row, each 20 ms apart, are needed, so work posted late by
        // background threads still counts. After 30 s it returns without failing.
        int quiet = 0;
        long deadline = System.currentTimeMillis() + 30000;
        while ((quiet < 3) && (System.currentTimeMillis() < deadline)) {
            // Read before deliverStarted, which empties the list.
            boolean busy = shadowOf(app).peekNextStartedService() != null;
            deliverStarted();
            for (ServiceController<? extends Service> c : new ArrayList<>(services.values())) {
                Service s = c.get();
                // An IntentService handles intents on its own looper. Once it stops itself it is
                // destroyed and dropped, so the next intent creates a new instance, as on a
                // device.
                if (s instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(s, "mServiceLooper");
                    shadowOf(looper).idle();
                    if (shadowOf(s).isStoppedBySelf()) {
                        c.destroy();
                        services.remove(s.getClass().getName());
                    }
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            // Running or queued AsyncTasks keep the loop going.
            busy |= (tasks.getActiveCount() > 0) || !tasks.getQueue().isEmpty();
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                sleep(20);
            }
        }
    }

    /** Lets time pass on the device's clock (playback moves on), settling on the way. */
    void waitMillis(long millis) {
        // The clock moves in steps of at most 100 ms with a settle after each: 250 ms runs as 100,
        // 100 and 50.
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - done)));
            settle();
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the app from the launcher. */
    Audio574426 launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio574426.class);
        controller = Robolectric.buildActivity(Audio574426.class, intent).setup();
        activity = controller.get();
        settle();
        // rowView finds only rows that were laid out, so every step that changes the screen ends
        // with layout.
        layout();
        return activity;
    }

    /** Leaves the screen and comes back to it (onStop, onRestart). */
    void restart() {
        // Settling between the halves lets work started by onStop finish before the screen
        // returns.
        controller.pause().stop();
        settle();
        controller.restart().start().resume();
        settle();
        layout();
    }

    /** A configuration change (rotation): the activity is recreated with its saved state. */
    void rotate() {
        controller.recreate();
        // recreate makes a new activity instance; the old reference is stale.
        activity = controller.get();
        settle();
        layout();
    }

    void layout() {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measured at exactly the screen size, so the RecyclerView lays out its visible rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
    }

    void click(int viewId) {
        activity.findViewById(viewId).performClick();
        settle();
        layout();
    }

    void tapRow(int row) {
        rowView(row).performClick();
        settle();
        layout();
    }

    void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        settle();
        layout();
    }

    /** A user's drag of the seek bar to the position. */
    void seek(int millis) {
        SeekBar bar = activity.findViewById(R.id.seekbar);
        bar.setProgress(millis);
        // setProgress reports fromUser false. The second call, with true, is what a drag reports.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, millis, true);
        settle();
    }

    /**
     * Long-presses a row and picks the entry of the group. The screen's cache groups (11-19) are
     * not in the row's menu: their handler gets the choice directly.
     */
    void contextMenu(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rowView(row).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // If a group has several entries, the last one wins.
                chosen = menu.getItem(i);
            }
        }
        if (chosen == null) {
            // The item id carries the row, as in the test's pick, for groups the row's menu lacks.
            chosen = menu.add(group, row, 0, "group " + group);
        }
        activity.onContextItemSelected(chosen);
        settle();
        layout();
    }

    View rowView(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Null for a row that is not laid out (off screen or before layout).
        return list.getLayoutManager().findViewByPosition(row);
    }

    static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return (view == null) ? "" : view.getText().toString();
    }

    static boolean visible(View root, int id) {
        View view = root.findViewById(id);
        return (view != null) && (view.getVisibility() == View.VISIBLE);
    }

    /** What the screen shows, in words. */
    String screen() {
        StringBuilder out = new StringBuilder();
        out.append("action bar: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        RecyclerView list = activity.findViewById(R.id.recycler);
        // No adapter yet means no rows.
        int count = (list.getAdapter() == null) ? 0 : list.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            View row = rowView(i);
            // Rows off screen have no view and are left out.
            if (row == null) {
                continue;
            }
            out.append("row ").append(i).append(": ").append(text(row, R.id.title))
                    .append(" | ").append(text(row, R.id.description));
            if (visible(row, R.id.status)) {
                out.append(" | ").append(text(row, R.id.status));
            }
            out.append('\n');
        }
        View root = activity.getWindow().getDecorView();
        SeekBar bar = activity.findViewById(R.id.seekbar);
        out.append("track title: ").append(text(root, R.id.track_title)).append('\n');
        out.append("time: ").append(text(root, R.id.time_current)).append(visible(root, R.id.time_current) ? "" : " (hidden)")
                .append(" / ").append(text(root, R.id.time_total))
                .append("   seek bar ").append(bar.getProgress()).append(" of ").append(bar.getMax())
                .append(bar.isEnabled() ? "" : " (disabled)").append('\n');
        out.append("buttons: play ").append(visible(root, R.id.play) ? "shown" : "hidden")
                .append(", pause ").append(visible(root, R.id.pause) ? "shown" : "hidden")
                .append(", shuffle tint ").append(tint(R.id.indicator_shuffle))
                .append(", repeat icon ").append(iconName(R.id.indicator_repeat)).append(" tint ").append(tint(R.id.indicator_repeat))
                .append('\n');
        out.append("ad space: ").append(visible(root, R.id.contentAdLayout) ? "shown" : "hidden").append('\n');
        return out.toString();
    }

    String tint(int id) {
        ColorFilter filter = ((ImageView) activity.findViewById(id)).getColorFilter();
        return (filter instanceof PorterDuffColorFilter)
                ? String.format("#%08x", ((PorterDuffColorFilter) filter).getColor()) : "none";
    }

    String iconName(int id) {
        int resId = shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
        // "?" when the drawable was not created from a resource.
        return (resId > 0) ? activity.getResources().getResourceEntryName(resId) : "?";
    }

    /** The texts a dialog shows, top to bottom. */
    static String dialogText(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collectTexts(dialog.getWindow().getDecorView(), out);
        return out.toString().trim();
    }

    private static void collectTexts(View view, StringBuilder out) {
        // Hidden views and views laid out at zero size are skipped. A view not yet laid out still
        // counts.
        if ((view.getVisibility() != View.VISIBLE) || (view.getWidth() == 0 && view.getHeight() == 0 && view.isLaidOut())) {
            return;
        }
        if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) {
            // Each text is bracketed, so "Title" and "OK" give "[Title] [OK]" after the trim.
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * An intent to one of the app's services from words: CLASS ACTION [KEY=VALUE ...]. A key
     * without a dot gets the app's "extra." prefix; a value is int:N, long:N, bool:B or a string.
     */
    static Intent intent(Context ctx, String[] words) throws ClassNotFoundException {
        // Word 0 ("send") is ignored; word 1 is a class name inside the app's package.
        Intent intent = new Intent(words[2], null, ctx, Class.forName(PACKAGE + "." + words[1]));
        for (int i = 3; i < words.length; i++) {
            // The split is at the first '=', so a value may hold more. A word without '=' throws.
            String key = words[i].substring(0, words[i].indexOf('='));
            String value = words[i].substring(key.length() + 1);
            // "FROM_URI" becomes the app's ".extra.FROM_URI" key; a key with a dot is kept as
            // given.
            key = key.contains(".") ? key : PACKAGE + ".extra." + key;
            if (value.startsWith("int:")) {
                intent.putExtra(key, Integer.parseInt(value.substring(4)));
            } else if (value.startsWith("long:")) {
                intent.putExtra(key, Long.parseLong(value.substring(5)));
            } else if (value.startsWith("bool:")) {
                // Anything but "true", in any case, gives false. A bad int or long throws.
                intent.putExtra(key, Boolean.parseBoolean(value.substring(5)));
            } else {
                intent.putExtra(key, value);
            }
        }
        return intent;
    }

    /** Draws the window into a PNG file. */
    void screenshot(File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The window must have been laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Managed dialogs as Android runs them (onPrepareDialog before every showing, kept across a
     * recreation): the framework's own code, where Robolectric's ShadowActivity prepares a
     * dialog only once. Installed by robolectric.properties.
     */
    @Implements(Activity.class)
    public static class DialogHost extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // @Direct calls Activity's own method, past this shadow.
            return reflector(Framework.class, real).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Framework.class, real).removeDialog(id);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(Framework.class, real).dismissDialog(id);
        }

        @ForType(Activity.class)
        interface Framework {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);

            @Direct
            void dismissDialog(int id);
        }
    }

    /**
     * The device's metadata extractor: the title is the INAM entry of a WAV file's LIST/INFO
     * chunk. Installed with @Config(shadows = Host.TagExtractor.class).
     */
    @Implements(MediaMetadataRetriever.class)
    public static class TagExtractor extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(FileDescriptor fd, long offset, long length) {
            try {
                // The stream is not closed: closing it would close the caller's descriptor, which
                // super.setDataSource still uses.
                FileChannel channel = new FileInputStream(fd).getChannel();
                ByteBuffer bytes = ByteBuffer.allocate((int) length);
                channel.read(bytes, offset);
                register(DataSource.toDataSource(fd, offset, length), bytes.array());
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            super.setDataSource(fd, offset, length);
        }

        @Implementation
        @Override
        protected void setDataSource(String uri, Map<String, String> headers) {
            // Reads the whole response (from the stub server in the tests) to look for the title.
            try (InputStream in = new URL(uri).openStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                register(DataSource.toDataSource(uri, headers), bytes.toByteArray());
            } catch (IOException e) {
                // Unchecked, as the real method reports a source it cannot read.
                throw new IllegalArgumentException(e);
            }
            super.setDataSource(uri, headers);
        }

        private static void register(DataSource source, byte[] file) {
            // RIFF sizes are little-endian.
            ByteBuffer wav = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
            // Chunks start after the 12-byte header ("RIFF", size, "WAVE"). Each chunk is a 4-byte
            // id, a 4-byte size and then its data.
            for (int at = 12; at + 8 <= file.length; ) {
                String id = new String(file, at, 4);
                int size = wav.getInt(at + 4);
                if (id.equals("LIST") && new String(file, at + 8, 4).equals("INFO")) {
                    // Sub-chunks follow the "INFO" type and end where the LIST chunk's data ends,
                    // at at + 8 + size.
                    for (int sub = at + 12; sub + 8 <= at + 8 + size; ) {
                        int subSize = wav.getInt(sub + 4);
                        if (new String(file, sub, 4).equals("INAM")) {
                            // The text may be NUL-padded; the padding is dropped.
                            String title = new String(file, sub + 8, subSize).replace("\0", "");
                            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
                        }
                        // Data is padded to an even length: a 5-byte entry moves on by 14.
                        sub += 8 + subSize + (subSize & 1);
                    }
                }
                at += 8 + size + (size & 1);
            }
        }
    }
}
