package com.renverix.arijit.singh;

import android.app.Activity;

/**
 * Stand-in for an ad service: this build has no ad network. A provider's interstitial helper
 * answers these checks; AdSupport picks the first one that is supported and enabled.
 */
public abstract class InterstitialHelperBase {

    /**
     * "none" unless a provider's helper overrides it.
     */
    public String getProviderName() {
        return "none";
    }

    /**
     * AdSupport chooses a helper only when both this and isEnabled hold.
     */
    protected abstract boolean isSupported();

    protected abstract boolean isEnabled();

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean shouldShow(Activity activity);

    protected abstract int getAdType();

    protected abstract void prepare();
}
