package com.mivovik.audiomp3babysharkoffline;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the playlist screens: sets the content view through a hook inside onCreate, so the
 * subclasses can look up their views right after super.onCreate, and shows the support action
 * bar when the screen wants a toolbar.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/** Tells whether one of an activity's parent screens can be reached. */
	public static class ParentChecker {
		public ParentChecker() {
		}

		/** True when the context names a parent activity class that loads, in the "material" theme family. */
		public boolean isReachable(Context context, String themeFamily) {
			if (!(context instanceof AndromoActivity) || !"material".equals(themeFamily)) {
				return false;
			}
			for (String className : ((AndromoActivity) context).getParentClassNamesArray()) {
				try {
					if (Activity.class.isAssignableFrom(Class.forName(className))) {
						return true;
					}
				} catch (ClassNotFoundException e) {
					// not a class of this app
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (!isToolbarEnabled() && actionBar != null) {
			actionBar.hide();
		}
	}

	protected abstract void setContentView();

	/** Called with the toolbar's colour and its text colour; -1 means no colour. */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
	}

	protected abstract boolean isToolbarEnabled();

	public abstract String[] getParentClassNamesArray();

	/** The hooks every screen defines, with @Override on five of the six. */
	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** The screens inflate their own items first; the base adds none. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}
}
