/*
 * Resolves the app's display name from a label string resource when one exists, and otherwise from
 * the package manager's label for the application.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.content.Context;

public class AppInfo {

	// The application label resource, 0 when the label is literal text or missing.
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int resId) {
		// A resId of 0 or less falls back to loadLabel, which also covers a label given as literal
		// text.
		if (resId > 0) {
			return context.getString(resId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
