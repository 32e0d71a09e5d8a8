// A plain stand-in for the ad service. Ads are an outside service that is not part of this
// build, so nothing is shown and nothing is requested.
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

	// Leaves the ad area empty.
	public static void attach(Activity activity, LinearLayout adLayout) {
	}

	public static void resume() {
	}
}
