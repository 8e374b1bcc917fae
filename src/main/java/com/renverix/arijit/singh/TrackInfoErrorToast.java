/*
 * Removes the activity's dialog 3, then tells the user in a long toast that track info could not
 * be got.
 */
package com.renverix.arijit.singh;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio574426 activity;

    TrackInfoErrorToast(final Audio574426 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
