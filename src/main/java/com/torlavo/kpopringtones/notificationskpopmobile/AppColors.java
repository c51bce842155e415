package com.torlavo.kpopringtones.notificationskpopmobile;

import android.content.Context;

/**
 * The app's own colour and the name that goes with it, which a screen shares when it has no track
 * to name.
 */
public final class AppColors {
	private AppColors() {
	}

	/** The theme's primary colour. */
	public static int getDefaultColor(Context context) {
		return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
	}

	/** The app's name, which every colour of the app stands for. */
	public static String getLabel(Context context, int color) {
		return context.getString(R.string.app_name);
	}
}
