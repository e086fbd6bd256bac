/*
 * Launches one of the app's launcher activities under Robolectric with native graphics. It prints
 * the text of every visible TextView and saves a PNG of the window. The system property screen
 * selects the activity by the last segment of its class name, and a Host instance runs once the
 * activity is set up.
 */
package com.mivovik.audiomp3babysharkoffline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app: opens the screen named by -Dscreen (Audio193547 by default) from its launcher
 * entry, with Host doing the device's part, then prints what it shows and writes
 * target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void open() throws Exception {
		String screen = System.getProperty("screen", "Audio193547");
		Host host = new Host();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Every launcher activity of the package is checked, and a later match overwrites an
		// earlier one. If nothing matches, the intent keeps no component and getComponent() on the
		// next line returns null.
		for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
			if (entry.activityInfo.name.endsWith("." + screen)) {
				launcher.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
			}
		}
		// setup() creates, starts and resumes the activity, so host.run below sees an already
		// visible activity.
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		host.run();

		View window = activity.getWindow().getDecorView();
		print(window);
		// The bitmap takes the size that the decor view got in layout.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// directory does not exist there.
		try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Walks the views depth first in child order. A view that is GONE or INVISIBLE is skipped
	 * together with its whole subtree, and only non-empty text is printed.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
