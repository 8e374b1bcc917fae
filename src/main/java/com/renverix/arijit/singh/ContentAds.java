package com.renverix.arijit.singh;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad service: this build has no content ad provider, so the ad space is hidden
 * and there is nothing to refresh.
 */
final class ContentAds {

    private ContentAds() {
    }

    static void show(Activity activity, LinearLayout layout) {
        // A null layout is allowed and left alone.
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * There is nothing to refresh, so this returns at once.
     */
    static void refresh() {
    }
}
