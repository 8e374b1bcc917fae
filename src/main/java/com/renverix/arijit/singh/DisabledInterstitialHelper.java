/*
 * Interstitial helper that switches everything off: it reports itself unsupported and disabled,
 * never able or meant to show, with the default ad type.
 */
package com.renverix.arijit.singh;

import android.app.Activity;

public final class DisabledInterstitialHelper extends InterstitialHelperBase {
	@Override
	protected final boolean isEnabled() {
		return false;
	}

	@Override
	protected final boolean canShow(Activity activity) {
		return false;
	}

	@Override
	protected final boolean shouldShow(Activity activity) {
		return false;
	}

	@Override
	protected final boolean isSupported() {
		return false;
	}

	@Override
	protected final int getAdType() {
		return AdTypes.DEFAULT_TYPE;
	}

	/**
	 * Left empty because no check above ever lets an ad through.
	 */
	@Override
	protected final void prepare() {
	}
}
