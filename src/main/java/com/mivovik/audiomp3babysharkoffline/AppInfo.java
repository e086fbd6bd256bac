package com.mivovik.audiomp3babysharkoffline;

import android.content.Context;

/**
 * The app's name, the share text's last fallback ("Listening to <app name>").
 */
public final class AppInfo {
	private AppInfo() {
	}

	/** The string id of the app label, 0 when the label is not a resource. */
	public static int getNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getName(Context context, int nameResId) {
		return nameResId != 0 ? context.getString(nameResId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
