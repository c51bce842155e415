package com.torlavo.kpopringtones.notificationskpopmobile;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours that the screens take from their themes: the toolbar theme's text colour for
 * the music controls, a dimmer one for the shuffle and repeat indicators, and colour attributes.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The resource, such as a style, that a reference attribute of the context's theme names, or 0
	 * when the theme does not set it.
	 */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, false) || value.type != TypedValue.TYPE_REFERENCE)
			return 0;
		return value.data;
	}

	/** The colour that a colour attribute of the context's theme holds, 0 when unset. */
	public static int resolveColor(Context context, int attr) {
		return attrColor(context, attr, 0);
	}

	/** The context with the style themeResId laid over its theme. */
	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary text colour of a themed context. */
	public static int getTextColor(Context themedContext) {
		return attrColor(themedContext, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/**
	 * Half way between activeColor and the themed context's primary colour (the toolbar's
	 * background), so that it reads as a dimmed activeColor there.
	 */
	public static int getInactiveColor(Context themedContext, int activeColor) {
		int background = attrColor(themedContext, R.attr.colorPrimary, activeColor);
		return Color.argb((Color.alpha(activeColor) + Color.alpha(background)) / 2,
				(Color.red(activeColor) + Color.red(background)) / 2,
				(Color.green(activeColor) + Color.green(background)) / 2,
				(Color.blue(activeColor) + Color.blue(background)) / 2);
	}

	private static int attrColor(Context context, int attr, int defaultColor) {
		TypedArray values = context.obtainStyledAttributes(new int[]{attr});
		try {
			return values.getColor(0, defaultColor);
		} finally {
			values.recycle();
		}
	}
}
