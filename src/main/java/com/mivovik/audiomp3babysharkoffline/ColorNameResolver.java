package com.mivovik.audiomp3babysharkoffline;

import android.content.Context;

/**
 * The app's name, the share text's last fallback ("Listening to <app name>").
 */
public final class ColorNameResolver {
	private ColorNameResolver() {
	}

	/** The string id of the app label, 0 when the label is not a resource. */
	public static int getIndex(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getName(Context context, int index) {
		return index != 0 ? context.getString(index) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
