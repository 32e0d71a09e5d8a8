/*
 * Fetches a stream server's status line on a worker thread and turns it into a TrackResult. On any
 * failure it reports the raw body or the exception text, then delivers an empty result.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Reads the status page /7.html at the stream's host and port. Its body, possibly wrapped in
// HTML tags, is "current listeners,status,peak,max,unique listeners,bitrate,title".
final class MetadataFetchTask extends BackgroundTask<String> {
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background write
	 * visible on the main thread.
	 */
	private String error;

	MetadataFetchTask(TrackInfoCallbackHandler callback) {
		super(callback);
	}

	@Override
	protected TrackResult doInBackground(String... params) {
		String body = null;
		try {
			URL stream = new URL(params[0]);
			// Keeps the stream's protocol, host and port but replaces the path. A stream URL
			// without a port gives -1, which means the protocol's default port.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// The server sends the stream itself unless the client looks like a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				in.close();
			} finally {
				connection.disconnect();
			}
			// Set before parsing, so a parse failure reports the raw body. A network failure
			// leaves it null and reports the exception instead.
			body = out.toString("UTF-8");
			// The title is last and may itself hold commas.
			String[] v = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
			return new TrackResult(v[6].trim(), Integer.parseInt(v[1].trim()), Integer.parseInt(v[0].trim()),
					Integer.parseInt(v[4].trim()), Integer.parseInt(v[2].trim()), Integer.parseInt(v[3].trim()),
					Integer.parseInt(v[5].trim()));
		} catch (Exception e) {
			error = body != null ? body : String.valueOf(e);
			return TrackResult.empty();
		}
	}

	@Override
	protected void onPostExecute(TrackResult result) {
		// The error goes out first with code -1; the empty result then follows through the base
		// class.
		if (error != null) {
			callback.onResponse(error, -1);
		}
		super.onPostExecute(result);
	}
}
