package com.renverix.arijit.singh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The README's start: launches Audio574426 under Robolectric as the launcher does, runs the
 * user's actions (-Dactions="tap 0; wait 1000; click pause; ..."), prints what the screen shows
 * after each, and saves a screenshot of the window (-Dshot, default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private Host host;
    private int toasts;
    private Dialog lastDialog;

    @Test
    public void start() throws Exception {
        host = new Host();
        host.launch();
        System.out.println("== launched\n" + host.screen());
        report();
        for (String action : System.getProperty("actions", "").split(";")) {
            String[] words = action.trim().split("\\s+");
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

    private void run(String[] w) throws Exception {
        switch (w[0]) {
            case "tap":
                host.tapRow(Integer.parseInt(w[1]));
                break;
            case "click":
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
                }
                host.activity.onRequestPermissionsResult(code,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { result });
                host.settle();
                break;
            case "dialog":
                // A button of the dialog on screen: "dialog ok", "dialog cancel" or "dialog back".
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (w[1].equals("back")) {
                    dialog.cancel();
                } else {
                    ((AlertDialog) dialog).getButton(w[1].equals("ok") ? DialogInterface.BUTTON_POSITIVE
                            : DialogInterface.BUTTON_NEGATIVE).performClick();
                }
                host.settle();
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
        return host.activity.getResources().getIdentifier(name, "id", Host.PACKAGE);
    }

    /** What reached the user beside the screen: toasts, dialogs, activities started. */
    private void report() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        Dialog showing = ((dialog != null) && dialog.isShowing()) ? dialog : null;
        if ((showing != null) && (showing != lastDialog)) {
            System.out.println("dialog: " + Host.dialogText(showing));
        }
        lastDialog = showing;
        for (Intent i; (i = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            System.out.println("started activity: " + i.getAction() + " " + i.getExtras());
        }
    }
}
