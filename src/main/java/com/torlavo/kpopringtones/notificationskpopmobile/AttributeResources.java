package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * The app's styleable attribute arrays, as declared in res/values/attrs.xml.
 */
public final class AttributeResources {
	public static final class StyleableAttributes {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
