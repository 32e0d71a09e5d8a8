/*
 * Reads colours and resource ids from themes. Every colour lookup goes through color(), which
 * reads one attribute and falls back to the caller's default when the theme has none.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

public class ThemeUtils {

	// Resource id a theme attribute points to, 0 when unset.
	public static int resolveThemeAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	// The context's theme with the given style (e.g. a theme overlay) applied on top.
	public static Resources.Theme resolveTheme(Context context, int styleResId) {
		Resources.Theme theme = context.getResources().newTheme();
		// Copying into a new theme keeps the context's own theme unchanged by the style applied
		// next.
		theme.setTo(context.getTheme());
		// force true lets the style's values replace attributes the copied theme already sets.
		theme.applyStyle(styleResId, true);
		return theme;
	}

	public static int themeAccent(Resources.Theme theme) {
		// White when the theme defines no accent.
		return color(theme, android.R.attr.colorAccent, Color.WHITE);
	}

	// The theme's primary text colour is meant to be readable on its bar; else the accent.
	public static int tintForTheme(Resources.Theme theme, int accent) {
		return color(theme, android.R.attr.textColorPrimary, accent);
	}

	// The colour of a theme attribute, -1 when unset.
	public static int resolveColor(Context context, int attr) {
		return color(context.getTheme(), attr, -1);
	}

	// getColor also takes a colour state list and gives its default colour.
	private static int color(Resources.Theme theme, int attr, int defaultColor) {
		// The array holds just this attribute, so its value is at index 0.
		TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, defaultColor);
		// The TypedArray goes back to the shared pool and must not be read after this.
		a.recycle();
		return color;
	}
}
