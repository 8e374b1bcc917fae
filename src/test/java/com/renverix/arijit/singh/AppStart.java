/*
 * start launches the app through Host, registers local receivers for the ringtone service and the
 * audio cache, and prints the first screen. Each action from the actions property is split into
 * words and run by run. report then prints, once each, what changed for the user: a new toast, a
 * newly showing dialog, started activities and the broadcasts the receivers collected. The fields
 * carry this state from one report to the next. settingsScreen also links report to the settings
 * action, which needs the settings screen to have been started first. Last, the window is saved as
 * a PNG.
 */
package com.renverix.arijit.singh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start: launches Audio574426 under Robolectric as the launcher does, runs the
 * user's actions (-Dactions="tap 0; wait 1000; click pause; ..."), prints what the screen shows
 * after each, and saves a screenshot of the window (-Dshot, default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private Host host;
    /**
     * Counts toasts already printed. report prints only the latest text, so when one action shows
     * two toasts only the second appears.
     */
    private int toasts;
    /**
     * The dialog showing at the last report, so a dialog that stays open is printed once.
     */
    private Dialog lastDialog;
    /**
     * The write-settings screen the app started, held until a settings action answers it.
     */
    private Intent settingsScreen;
    /**
     * Filled by both receivers, then printed and emptied by report.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Test
    public void start() throws Exception {
        host = new Host();
        host.launch();
        listenToRingtoneService();
        listenToAudioCache();
        System.out.println("== launched\n" + host.screen());
        report();
        // With no property the split gives one empty action, which is skipped below. tap 0; wait
        // 1000 gives two actions, each trimmed before splitting on blanks.
        for (String action : System.getProperty("actions", "").split(";")) {
            String[] words = action.trim().split("\\s+");
            // This also skips empty pieces from doubled or trailing semicolons.
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("== " + action.trim());
            run(words);
            report();
            System.out.println(host.screen());
        }
        File shot = new File(System.getProperty("shot", "target/screen.png"));
        host.screenshot(shot);
        System.out.println("screenshot: " + shot.getAbsolutePath());
    }

    /**
     * w[0] picks the action and the later words are its arguments. A missing or non-numeric
     * argument, or an unknown action, throws and fails the test.
     */
    private void run(String[] w) throws Exception {
        switch (w[0]) {
            case "tap":
                host.tapRow(Integer.parseInt(w[1]));
                break;
            case "click":
                // click and menu take an id resource name, resolved by id().
                host.click(id(w[1]));
                break;
            case "menu":
                host.menu(id(w[1]));
                break;
            case "context":
                host.contextMenu(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                break;
            case "seek":
                host.seek(Integer.parseInt(w[1]));
                break;
            case "wait":
                host.waitMillis(Long.parseLong(w[1]));
                break;
            case "rotate":
                host.rotate();
                break;
            case "restart":
                host.restart();
                break;
            case "relaunch":
                // The old activity is paused, stopped and destroyed before a new one is launched.
                host.controller.pause().stop().destroy();
                host.settle();
                host.launch();
                break;
            case "grant":
                // The device's part: the user allows storage access before asking.
                shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            case "answer":
                // The system's permission dialog: "answer allow" or "answer deny".
                int code = shadowOf(host.activity).getLastRequestedPermission().requestCode;
                int result = w[1].equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                if (result == PackageManager.PERMISSION_GRANTED) {
                    shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    // After a refusal the system has the app explain itself before asking again.
                    shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
                }
                // Delivered as the system does (Activity.dispatchActivityResult), which also ends the
                // activity's current request: a direct onRequestPermissionsResult call leaves it
                // open, and the app's next request is then cancelled at once.
                Intent answer = new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE })
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { result });
                shadowOf(host.activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, Activity.RESULT_OK, answer);
                host.settle();
                break;
            case "dialog":
                // A button of the dialog on screen: "dialog ok", "dialog cancel" or "dialog back".
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (w[1].equals("back")) {
                    // back cancels the dialog as the back key would, so its cancel handling runs
                    // instead of a button's.
                    dialog.cancel();
                } else {
                    ((AlertDialog) dialog).getButton(w[1].equals("ok") ? DialogInterface.BUTTON_POSITIVE
                            : DialogInterface.BUTTON_NEGATIVE).performClick();
                }
                host.settle();
                break;
            case "settings":
                // The system's "Modify system settings" screen: the user turns the switch on
                // ("settings allow") or leaves it off ("settings deny"); the screen that the app
                // opened for a result answers it when the user comes back.
                host.allowWriteSettings(w[1].equals("allow"));
                // The result is sent only when report has seen the settings screen start. Clearing
                // it means a second settings action changes the switch without sending another
                // result.
                if (settingsScreen != null) {
                    shadowOf(host.activity).receiveResult(settingsScreen, Activity.RESULT_CANCELED, null);
                    settingsScreen = null;
                    host.settle();
                }
                break;
            case "device":
                // The device's state: "device storage mounted|removed", "device phone gsm|none".
                if (w[1].equals("storage")) {
                    // w[2] is passed as the storage state string, e.g. mounted or removed, as the
                    // Environment constants spell them.
                    ShadowEnvironment.setExternalStorageState(w[2]);
                } else {
                    // Any word but none sets a GSM phone.
                    shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(
                            w[2].equals("none") ? TelephonyManager.PHONE_TYPE_NONE : TelephonyManager.PHONE_TYPE_GSM);
                }
                break;
            case "send":
                // An intent to one of the app's services: "send CLASS ACTION [KEY=VALUE ...]".
                host.deliver(Host.intent(host.app, w));
                host.settle();
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + w[0]);
        }
    }

    private int id(String name) {
        // Resolves an id resource name in the app's package; getIdentifier gives 0 when there is
        // no such name.
        return host.activity.getResources().getIdentifier(name, "id", Host.PACKAGE);
    }

    /** What reached the user beside the screen: toasts, dialogs, activities started. */
    private void report() {
        // The shown count only grows, so comparing it with the last seen count finds new toasts.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none. lastDialog then resets, and the same dialog is
        // printed again if it reappears.
        Dialog showing = ((dialog != null) && dialog.isShowing()) ? dialog : null;
        if ((showing != null) && (showing != lastDialog)) {
            System.out.println("dialog: " + Host.dialogText(showing));
        }
        lastDialog = showing;
        // getNextStartedActivity removes each intent it returns, so every started activity is
        // printed once.
        for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            System.out.println("started activity: " + i.getAction() + " " + ((i.getData() != null) ? i.getData() + " " : "") + i.getExtras());
            // Kept for the settings action, which answers this screen.
            if ("android.settings.action.MANAGE_WRITE_SETTINGS".equals(i.getAction())) {
                settingsScreen = i;
            }
        }
        for (String line : broadcasts) {
            System.out.println(line);
        }
        broadcasts.clear();
    }

    /** What the audio cache reports: downloads, deletions, its file saved or loaded, errors. */
    private void listenToAudioCache() {
        IntentFilter filter = new IntentFilter();
        // One action per event: the package name followed by .AudioCache.broadcast. and the event,
        // e.g. DOWNLOADED.
        for (String name : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED CANCELLED ERROR".split(" ")) {
            filter.addAction(Host.PACKAGE + ".AudioCache.broadcast." + name);
        }
        // A filter matches only if it holds every category of the intent, so this admits intents
        // sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops the package and its dot, printing e.g. AudioCache.broadcast.DELETED.
                String line = "broadcast: " + intent.getAction().substring(Host.PACKAGE.length() + 1);
                for (String extra : new String[] { "FROM_URI", "TO_PATH", "FILENAME", "FILE", "ERROR_MESSAGE" }) {
                    // Extras use the package name plus .extra. and the name; absent extras are
                    // left out of the line.
                    String value = intent.getStringExtra(Host.PACKAGE + ".extra." + extra);
                    line += (value != null) ? " " + extra + "=" + value : "";
                }
                broadcasts.add(line);
            }
        }, filter);
    }

    /** What the ringtone setter reports, and the system's sound settings and media row it changed. */
    private void listenToRingtoneService() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int type = intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1);
                String line = "broadcast: " + intent.getAction() + " type " + type;
                if (SetRingtoneService.BROADCAST_ERROR.equals(intent.getAction())) {
                    line += ": " + intent.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE);
                } else {
                    // The last insert recorded by the content resolver is taken as the row the
                    // service just added.
                    List<org.robolectric.shadows.ShadowContentResolver.InsertStatement> inserts =
                            shadowOf(host.app.getContentResolver()).getInsertStatements();
                    ContentValues row = inserts.get(inserts.size() - 1).getContentValues();
                    String path = row.getAsString(MediaStore.Audio.Media.DATA);
                    // File.length gives 0 when the file is not on disk.
                    line += "\n  system default: " + RingtoneManager.getActualDefaultRingtoneUri(context, type)
                            + "\n  media row: " + path + " (" + new File(path).length() + " bytes on disk), "
                            + row.getAsString(MediaStore.Audio.Media.TITLE) + ", is_ringtone " + row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE)
                            + ", is_notification " + row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION)
                            + ", is_alarm " + row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM);
                }
                broadcasts.add(line);
            }
        }, filter);
    }
}
