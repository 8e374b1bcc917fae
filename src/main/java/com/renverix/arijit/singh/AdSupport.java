package com.renverix.arijit.singh;

import android.app.Activity;

/**
 * Stand-in for an ad service: this build has no ad network, so no helper is supported and
 * enabled, and find answers null.
 */
final class AdSupport {

    private AdSupport() {
    }

    static InterstitialHelperBase find(Activity activity) {
        // Order matters: the first helper that is both supported and enabled is returned, and null
        // when none is.
        InterstitialHelperBase[] helpers = { new AppBrainInterstitialHelper(), new DisabledInterstitialHelper() };
        for (InterstitialHelperBase helper : helpers) {
            if (helper.isSupported() && helper.isEnabled()) {
                return helper;
            }
        }
        return null;
    }
}
