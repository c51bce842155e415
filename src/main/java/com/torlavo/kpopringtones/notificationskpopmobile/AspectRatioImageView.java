/*
 * An ImageView that sizes itself from its drawable's own proportions. The constructor reads the
 * adjust flags, an ancestor id and two ratios from XML attributes. In onMeasure the available
 * content box is first limited to a ratio-scaled size of that ancestor. Then width, height or both
 * are derived from the drawable's intrinsic size and handed to ImageView's measuring as EXACTLY
 * specs. With no drawable, no flags or no usable intrinsic size, the incoming specs pass through
 * unchanged.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Both ratios default to 1.0, and the ancestor limit runs only when at least one of them
	 * differs from 1.0. So with both at 1.0, parentId has no effect.
	 */
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * View.NO_ID when the attribute is absent, which turns the ancestor limit off.
	 */
	private final int parentId;
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust holds flags: 1 = use width ratio, 2 = use height ratio
		useWidthRatio = ((styled.getInt(R.styleable.AspectRatioImageView_adjust, 0x0) & 1) == 1);
		// A value of 3 sets both flags, which selects fit-inside scaling in onMeasure.
		useHeightRatio = ((styled.getInt(R.styleable.AspectRatioImageView_adjust, 0x0) & 2) == 2);
		parentId = styled.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = styled.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = styled.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray is recycled only after every attribute has been read; it must not be
		// touched afterwards.
		styled.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		// The bounds are content sizes, so padding is subtracted here and added back to each exact
		// spec below.
		double width = MeasureSpec.getSize(widthMeasureSpec) - (getPaddingLeft() + getPaddingRight());
		double height = MeasureSpec.getSize(heightMeasureSpec) - (getPaddingTop() + getPaddingBottom());
		// Limit the bounds to the ratio-scaled size of the ancestor with the given id
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up the parents to the first ancestor whose id equals parentId, stopping at a
			// parent that is not a View.
			View parent = this.getParent() instanceof View ? (View) this.getParent() : null;
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// A fixed pixel layout size (> 0) is preferred; MATCH_PARENT and
						// WRAP_CONTENT are negative, so the measured size is used instead.
						// Example: a width of 400, widthRatio 0.5 and padding 10 + 10 give w1 =
						// 180, so a 300-wide bound shrinks to 180.
						final double w1 = ((params.width > 0 ? params.width : parent.getMeasuredWidth()) * widthRatio) - (getPaddingLeft() + getPaddingRight());
						final double h1 = ((params.height > 0 ? params.height : parent.getMeasuredHeight()) * heightRatio) - (getPaddingTop() + getPaddingBottom());
						// The limit only shrinks the bound, and a non-positive limit is ignored.
						if (w1 > 0 && width > w1) {
							width = w1;
						}
						if (h1 > 0 && height > h1) {
							height = h1;
						}
					}
					// Stops at the first matching ancestor even when it has no layout params.
					break;
				} else {
					parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
				}
			}
		}
		Drawable d = getDrawable();

		if (d != null) {
			if (useWidthRatio && useHeightRatio) {
				// Scale the image to fit within the bounds, keeping its aspect ratio
				final double sw = d.getIntrinsicWidth(), sh = d.getIntrinsicHeight();
				if (sw > 0 && sh > 0) {
					// The smaller factor keeps the whole image inside the bounds. Example: bounds
					// 200x300 and a 100x50 drawable give min(2, 6) = 2, so the content is 200x100;
					// adding 0.5 before the int cast rounds to the nearest pixel.
					final double scale = Math.min(Math.abs(width / sw), Math.abs(height / sh));
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (sw * scale + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (sh * scale + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					// No intrinsic size: default measuring
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidthRatio) {
				// Fit the image's width to the bounds
				final double sw = d.getIntrinsicWidth(), sh = d.getIntrinsicHeight();
				if (sw > 0) {
					// Example: a bound width of 200 and a 100x50 drawable give h = 100 plus
					// vertical padding, while the width spec is passed on unchanged.
					final int h = (int) (width * sh / sw + 0.5) + verticalPadding;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				} else {
					// No intrinsic width: default measuring
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeightRatio) {
				// Fit the image's height to the bounds
				final double sw = d.getIntrinsicWidth(), sh = d.getIntrinsicHeight();
				if (sh > 0) {
					// Mirrors the width case: the width comes from the bound height times the
					// drawable's width/height ratio.
					final int w = (int) (height * sw / sh + 0.5) + horizontalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					// No intrinsic height: default measuring
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// Default measuring
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// Default measuring
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
