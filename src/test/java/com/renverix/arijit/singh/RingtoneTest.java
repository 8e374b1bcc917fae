/*
 * Drives the playlist screen through Robolectric to set a bundled, a remote and a live-stream row
 * as ringtone, notification sound or alarm, and checks each outcome on the device side. Each test
 * calls start first, which builds a fresh Host, fixes the storage state, the write-settings switch
 * and the storage grant, launches, and records the service's local broadcasts into a shared list.
 * Helpers then play the system's part in a fixed order: the app's own explanation dialog, the
 * settings screen and the permission request, each followed by host.settle. assertSet and
 * assertNothingSet check that list, the copied file, the media-store insert and the stored default
 * URI together.
 */
package com.renverix.arijit.singh;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.*;
import android.os.Environment;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.*;
import java.util.*;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * dialog passes OK and CANCEL straight to getButton, while BACK is no button id and makes it
     * call cancel instead.
     */
    private static final int OK = -1, CANCEL = -2, BACK = 0; // DialogInterface buttons, or the back key
    /**
     * Filled by the receiver that start registers, one "ACTION type uri" string per broadcast;
     * checks clear it afterwards so the next check sees only new broadcasts.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Host host;

    @Test
    public void ringtoneAfterBothGrants() throws Exception {
        // With neither switch nor grant, the first choice has to pass the write-settings dialog,
        // the settings screen and then the storage request, whose request code 1 matches the
        // chosen menu group.
        start(false, false);
        host.contextMenu(0, 1);
        dialog(R.string.write_settings_permission_request, OK);
        settingsScreen(true);
        answer(1, true);
        assertSet(TYPE_RINGTONE, "tone_a.wav");
        // Both are granted by now, so the remote row is set with no dialog or request in between.
        host.contextMenu(2, 1);
        assertSet(TYPE_RINGTONE, "remote_tone.wav");
    }

    @Test
    public void notificationSoundWithAccessGiven() throws Exception {
        start(true, true);
        host.contextMenu(1, 2);
        assertSet(TYPE_NOTIFICATION, "tone_b.wav");
        host.contextMenu(2, 2);
        assertSet(TYPE_NOTIFICATION, "remote_tone.wav");
    }

    @Test
    public void alarmAfterTheStorageRationale() throws Exception {
        start(true, false);
        // With the rationale flag raised the app shows its own storage explanation first, and only
        // its OK leads to the system request with code 3.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        host.contextMenu(0, 3);
        dialog(R.string.file_save_permission_request, OK);
        answer(3, true);
        assertSet(TYPE_ALARM, "tone_a.wav");
        host.contextMenu(2, 3);
        assertSet(TYPE_ALARM, "remote_tone.wav");
    }

    @Test
    public void refusingWriteSettingsSetsNothing() {
        start(false, true);
        // OK comes last: CANCEL and BACK must start nothing, so the one settings screen checked
        // below is the one OK opened, and it returns with the switch still off.
        for (int button : new int[] { CANCEL, BACK, OK }) {
            host.contextMenu(0, 2);
            dialog(R.string.write_settings_permission_request, button);
        }
        settingsScreen(false);
        assertNothingSet(TYPE_NOTIFICATION);
    }

    @Test
    public void refusingStorageSetsNothing() {
        start(true, false);
        host.contextMenu(2, 2);
        // The first refusal goes through the system request with code 2, since no rationale is due
        // yet.
        answer(2, false);
        // After a refusal the system has the app explain itself before asking again.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // Declining the explanation by button or by back must not reach the system request;
        // assertNothingSet checks that none was started.
        for (int button : new int[] { CANCEL, BACK }) {
            host.contextMenu(2, 2);
            dialog(R.string.file_save_permission_request, button);
        }
        assertNothingSet(TYPE_NOTIFICATION);
    }

    @Test
    public void checksTellTheUserAndSetNothing() {
        start(true, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.contextMenu(0, 2);
        toast("No external storage: unable to set the notification sound");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 3 is the live stream, refused as an alarm even with storage mounted.
        host.contextMenu(3, 3);
        toast("A live stream can't be set as the alarm sound");
        assertTrue(hasEntry(0, 1));
        // Setting the phone type to none removes group 1 from row 0's menu, which hasEntry
        // rebuilds on each call.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(hasEntry(0, 1));
        host.contextMenu(0, 1);
        toast("This device has no telephony: unable to set a ringtone");
        // A hand-built item with id 7 in group 2, given straight to the activity, is answered with
        // a toast rather than a set.
        host.activity.onContextItemSelected(new ContextMenuBuilder(host.app).add(2, 7, 0, ""));
        toast("Could not get the selected item");
        // A new screen whose list has not loaded yet.
        Robolectric.buildActivity(Audio574426.class).setup().get().onContextItemSelected(new ContextMenuBuilder(host.app).add(2, 0, 0, ""));
        toast("No playlist");
        // settle runs queued work, so the checks below would also catch a set that one of these
        // paths started late.
        host.settle();
        assertNothingSet(TYPE_NOTIFICATION);
    }

    @Test
    public void failedCopyBroadcastsErrorAndSetsNothing() throws Exception {
        start(true, true);
        AudioItem item = (AudioItem) ((PlaylistAdapter) ((RecyclerView) host.activity.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        // The row's item is changed in place, so the service's copy of the remote file fails.
        item.uri = "http://127.0.0.1:1/gone.wav"; // a closed port
        host.contextMenu(2, 2);
        // One ERROR broadcast with the notification type 2 and no URI extra, which prints as null.
        assertEquals("[ERROR 2 null]", broadcasts.toString());
        broadcasts.clear();
        assertNothingSet(TYPE_NOTIFICATION);
    }

    private void start(boolean writeSettings, boolean storage) {
        host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The device's media store takes a legacy app's _data, where Robolectric's FakeMediaProvider
        // applies scoped storage: without a provider the resolver records the inserts instead.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Switch and grant are in place before launch, so the screen starts with them.
        allowWriteSettings(writeSettings);
        if (storage) {
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        host.launch();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // The greedy pattern drops everything up to the action's last dot, so an action
                // ending in ".RINGTONE_SET" is recorded as "RINGTONE_SET" followed by the type and
                // URI extras.
                broadcasts.add(i.getAction().replaceAll(".*\\.", "") + " " + i.getExtras().get(SetRingtoneService.EXTRA_RINGTONE_TYPE)
                        + " " + i.getExtras().get(SetRingtoneService.EXTRA_RINGTONE_URI));
            }
        }, filter);
    }

    /** The system's "Modify system settings" switch, which Settings.System.canWrite reads. */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), Host.PACKAGE, allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    /** The system screen: the user sets the switch and comes back. */
    private void settingsScreen(boolean allow) {
        // The settings screen must have been started for result with code 50 and a package: URI
        // naming this app.
        ShadowActivity.IntentForResult screen = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS package:" + Host.PACKAGE + " 50",
                screen.intent.getAction() + " " + screen.intent.getData() + " " + screen.requestCode);
        allowWriteSettings(allow);
        // The screen returns RESULT_CANCELED however the switch was left, so the app has to read
        // the switch again on return rather than trust the result code.
        shadowOf(host.activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        host.settle();
    }

    /** The system's permission dialog; the answer is delivered as the system does. */
    private void answer(int requestCode, boolean allow) {
        ShadowActivity.IntentForResult asked = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS " + requestCode, asked.intent.getAction() + " " + asked.requestCode);
        if (allow) {
            // Granting before dispatch makes a later permission check agree with the result array.
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { STORAGE })
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { allow ? 0 : -1 });
        // This result key makes Activity route the result to onRequestPermissionsResult instead of
        // onActivityResult.
        shadowOf(host.activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
        host.settle();
    }

    private void dialog(int message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message text pins which explanation was on screen.
        assertTrue(Host.dialogText(dialog).contains(host.app.getString(message)));
        if (button == BACK) {
            dialog.cancel();
        } else {
            dialog.getButton(button).performClick();
        }
        host.settle();
    }

    private boolean hasEntry(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(host.activity);
        host.rowView(row).createContextMenu(menu);
        return IntStream.range(0, menu.size()).anyMatch(i -> menu.getItem(i).getGroupId() == group);
    }

    private static void toast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Types 1, 2 and 4 (ringtone, notification, alarm) pick the Ringtones, Notifications and
     * Alarms public folders.
     */
    private static File folder(int type) {
        return Environment.getExternalStoragePublicDirectory(new String[] { "", "Ringtones", "Notifications", "", "Alarms" }[type]);
    }

    private void assertSet(int type, String name) throws Exception {
        // Remote tones are compared with the server's files on disk, the others with the app's
        // assets.
        byte[] source = name.startsWith("remote") ? Files.readAllBytes(Paths.get("stubs/media", name)) : host.app.getAssets().open(name).readAllBytes();
        File file = new File(folder(type), name);
        assertArrayEquals(source, Files.readAllBytes(file.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
        ContentValues row = inserts.get(inserts.size() - 1).getContentValues();
        // Each media flag adds its type's bit, so a notification row gives 0 + 2 + 0 = 2, equal to
        // TYPE_NOTIFICATION; any extra flag changes the sum.
        int flags = (row.getAsBoolean(Media.IS_RINGTONE) ? 1 : 0) + (row.getAsBoolean(Media.IS_NOTIFICATION) ? 2 : 0) + (row.getAsBoolean(Media.IS_ALARM) ? 4 : 0);
        assertEquals(file + " " + type, row.get(Media.DATA) + " " + flags);
        String uri = getActualDefaultRingtoneUri(host.app, type).toString();
        // The default URI must be the last insert's URI with a row id appended.
        assertTrue(uri.startsWith(inserts.get(inserts.size() - 1).getUri() + "/"));
        // Exactly one broadcast, carrying the same type and URI the setting holds.
        assertEquals("[RINGTONE_SET " + type + " " + uri + "]", broadcasts.toString());
        broadcasts.clear();
    }

    private void assertNothingSet(int type) {
        // No settings screen or permission request may be left pending.
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
        String[] files = folder(type).list();
        // list gives null when the folder does not exist, which counts as empty too.
        assertTrue((files == null) || (files.length == 0));
        assertEquals("[] 0", broadcasts + " " + shadowOf(host.app.getContentResolver()).getInsertStatements().size());
        assertNull(getActualDefaultRingtoneUri(host.app, type));
    }
}
