/*
 * Resolves values from a context's theme. resolveColor and resolveResourceId go through
 * Theme.resolveAttribute. The two colour getters read one attribute through
 * obtainStyledAttributes. createThemedContext wraps a context in another theme.
 */
package com.mivovik.audiomp3babysharkoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// The boolean result is ignored, so an attribute that does not resolve returns the data of
		// an unfilled TypedValue.
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}

	/** The resource id a theme attribute holds, or 0. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context createThemedContext(Context context, int themeRes) {
		// A themeRes of 0 means no theme, and the context comes back unwrapped.
		return themeRes != 0 ? new ContextThemeWrapper(context, themeRes) : context;
	}

	public static int getForegroundColor(Context context) {
		return getSecondaryOrPrimary(context, android.R.attr.textColorPrimary, 0);
	}

	public static int getSecondaryTextColor(Context context, int fallback) {
		return getSecondaryOrPrimary(context, android.R.attr.textColorSecondary, fallback);
	}

	private static int getSecondaryOrPrimary(Context context, int attr, int fallback) {
		TypedArray array = context.obtainStyledAttributes(new int[] {attr});
		// fallback is returned when the attribute holds no colour; getForegroundColor passes 0.
		// The array is recycled after the read.
		int color = array.getColor(0, fallback);
		array.recycle();
		return color;
	}
}
