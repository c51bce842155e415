package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no ad network is called, the screens' ad
 * layout stays empty, and every call returns at once.
 */
public final class AdManager {
	private AdManager() {
	}

	/** Would show an ad in layout; leaves it empty. */
	public static void loadBanner(Activity activity, LinearLayout layout) {
	}

	/** Would reload the ads when a screen comes back; does nothing. */
	public static void refresh() {
	}
}
