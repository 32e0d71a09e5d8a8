package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

// Opens a file or remote track; it has no server status, so the result is always empty.
final class RingtoneLoadTask extends BackgroundTask<String> {

	RingtoneLoadTask(TrackInfoCallbackHandler callback) {
		super(callback);
	}

	@Override
	protected TrackResult doInBackground(String... params) {
		try {
			InputStream in = params[0].contains("://") ? new URL(params[0]).openStream() : new FileInputStream(params[0]);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return TrackResult.empty();
	}
}
