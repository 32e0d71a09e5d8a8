/*
 * Places the subclass's layout during onCreate, then turns on the action bar's up arrow when the
 * subclass reports a reachable parent. In onPostCreate it passes the theme's primary and dark
 * primary colours to onToolbarSwatchReady. Subclasses supply the layout and the descriptive flags
 * through the abstract methods. onRetainNonConfigurationInstance forwards to
 * onRetainCustomNonConfigurationInstance, so subclasses override the latter. ParentChecker tests
 * whether any name from getParentClassNamesArray loads as a class.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate puts the layout in place through the setContentView() hook,
 * so subclasses can look their views up right after super.onCreate.
 */
public abstract class AndromoActivity extends Activity {

	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();
	protected abstract boolean isParentReachable();
	public abstract String[] getParentClassNamesArray();
	protected abstract boolean getHandleCustomWindowColor();
	protected abstract boolean isToolbarEnabled();
	protected abstract boolean isDetailActivity();
	protected abstract void setContentView();

	// Called after onCreate with the theme's colours, -1 for a colour the theme lacks.
	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
	}

	public void onDelayedAdLoad() {
	}

	/**
	 * Returns null by default, so nothing is retained across a configuration change unless a
	 * subclass overrides this.
	 */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout goes in before the action bar is fetched, and the action bar may still be
		// null, for example under a theme without one.
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// onPostCreate runs after the subclass's onCreate has finished, so an override of
		// onToolbarSwatchReady sees fully set-up views.
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, android.R.attr.colorPrimary),
				ThemeUtils.resolveColor(this, android.R.attr.colorPrimaryDark));
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	// The subclass has already inflated its menu; this gives Activity's result.
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	static class ParentChecker {
		// True when one of the activity's parent class names can be loaded.
		boolean isReachable(AndromoActivity activity, String flavor) {
			// The first loadable name wins, and an empty array gives false.
			for (String name : activity.getParentClassNamesArray()) {
				try {
					// Class.forName also initializes the class it finds.
					Class.forName(name);
					return true;
				} catch (ClassNotFoundException e) {
					// try the next name
				}
			}
			return false;
		}
	}
}
