/*
 * A BackgroundTask for asset tracks that only closes the descriptor it is given and reports an
 * empty TrackResult.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.content.res.AssetFileDescriptor;
import java.io.IOException;

// An asset has no server status, so the result is always empty.
final class AssetLoadTask extends BackgroundTask<AssetFileDescriptor> {

	AssetLoadTask(TrackInfoCallbackHandler callback) {
		super(callback);
	}

	@Override
	protected TrackResult doInBackground(AssetFileDescriptor... params) {
		try {
			// The task closes the descriptor it receives. A close failure is printed, and the
			// empty result is still returned.
			params[0].close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return TrackResult.empty();
	}
}
