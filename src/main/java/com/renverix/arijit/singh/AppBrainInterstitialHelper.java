/*
 * Interstitial helper under the provider name "appbrain" that reports itself unsupported and
 * disabled, declines every show check, reports the default ad type, and prepares nothing.
 */
package com.renverix.arijit.singh;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
	@Override
	public final String getProviderName() {
		return "appbrain";
	}

	@Override
	protected final boolean isSupported() {
		return false;
	}
	
	@Override
	protected final boolean isEnabled() {
		return false;
	}

	/**
	 * Both show checks return false without looking at the activity, so any activity, null
	 * included, gets the same answer.
	 */
	@Override
	protected final boolean canShow(Activity activity) {
		return false;
	}

	@Override
	protected final boolean shouldShow(Activity activity) {
		return false;
	}

	@Override
	protected final int getAdType() {
		return AdTypes.DEFAULT_TYPE;
	}

	@Override
	protected final void prepare() {
	}
}
