/*
 * Stand-in for the ad network, which is not part of this project: it loads no ad. loadAd hides
 * the ad layout and refresh does nothing.
 */
package com.mivovik.audiomp3babysharkoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdController {
	private AdController() {
	}

	public static void loadAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void refresh() {
	}
}
