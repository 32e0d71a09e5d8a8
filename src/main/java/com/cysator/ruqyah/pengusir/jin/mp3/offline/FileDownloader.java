/*
 * Runs queued file downloads one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast. A start intent carries the source URI, target path and options;
 * onHandleIntent checks them, download resolves the target file, holds a Wi-Fi lock and streams
 * through UrlDownloader with a ProgressReporter, and then CANCELLED, DOWNLOADED or ERROR is sent.
 * A CANCEL intent is acted on at once in onStartCommand on the main thread, through the shared
 * cancelled flags, before it is queued.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a remote file to local file.
 * An existing local file is kept unless overwriting is requested.
 */

public class FileDownloader extends IntentService {

	/**
	 * Written on the main thread by onStartCommand and onDestroy and read (and cleared) on the
	 * worker thread running onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Timestamp and URI of the download in progress, set on the worker thread and read by
	 * onStartCommand to decide whether a cancel applies to it.
	 */
	private volatile long timestamp;
	private volatile String fromUri;
	/**
	 * Obtained in onCreate, so broadcasts only reach receivers in this app's process.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each download and kept so a cancel or onDestroy can also stop the transfer
	 * mid-stream through its own flag.
	 */
	ProgressReporter progressReporter;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stopping the service also marks any running download cancelled so the worker thread sees it
	 * through the reporter.
	 */
	@Override public void onDestroy() {
		cancelled = true;
		if (progressReporter != null) {
			progressReporter.cancelled = true;
		}
		super.onDestroy();
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.cysator.ruqyah.pengusir.jin.mp3.offline.FileDownloader.action.CANCEL")) {
				String uri = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI");
				final long ts = intent.getLongExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TIMESTAMP", 0);
				// A cancel applies unless both timestamps are set and the cancel is older; with a
				// running download stamped 1000, a cancel stamped 900 is ignored while 1000, 1200
				// or 0 stops it.
				boolean stopNow = ts == 0 || timestamp == 0 || ts >= timestamp;
				// A cancel with no URI stops whatever is running; otherwise the URI must be
				// non-empty and match the running download.
				if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && stopNow)) {
					cancelled = true;
					if (progressReporter != null) {
						progressReporter.cancelled = true;
					}
				}
			}
		}
		// The cancel intent is still queued by the superclass, which is why onHandleIntent skips
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; the running download broadcasts CANCELLED once
		// it stops, and the flag is cleared for the next queued download.
		if ("com.cysator.ruqyah.pengusir.jin.mp3.offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Cleared for each intent so a cancel aimed at the previous download does not carry over
		// to this one.
		cancelled = false;
		fromUri = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File outFile = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// The cancel check comes first, so a download cancelled after its file was written still
		// reports CANCELLED rather than DOWNLOADED.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		// A null result means an IOException was already reported as ERROR.
		if (outFile != null) {
			broadcastComplete(fromUri, outFile.getAbsolutePath(), intent);
		}
	}

	private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
		if (fromUri == null || toPath == null) return null;

		File outFile = new File(toPath);
		// A directory target gets a file name guessed from the remote URI appended; failing to
		// guess throws, uncaught here.
		if (outFile.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			outFile = new File(outFile, filename);
		}
		// An existing file is returned as it is, so the caller reports it DOWNLOADED without any
		// DOWNLOADING or PROGRESS broadcast.
		if (!overwrite && outFile.exists()) {
			return outFile;
		}

		WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {

			if (wifiLock != null) {
				// Not reference-counted, so the single release in finally frees the lock however
				// many acquires were made.
				wifiLock.setReferenceCounted(false);
				try {
					// A failed acquire is only logged; the download goes ahead without the lock.
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String toPathStr = outFile.getAbsolutePath();
			broadcastDownloading(fromUri, toPathStr, sourceIntent);
			// The reporter gets a copy of the source intent, so progress broadcasts carry the
			// caller's extras.
			progressReporter = new ProgressReporter(fromUri, new Intent(sourceIntent));
			UrlDownloader.download(fromUri, outFile, acceptHeader, unacceptableMimeTypes, progressReporter);

			return outFile;

		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), sourceIntent);
		} finally {
			// Runs on success, on IOException and on any unchecked exception, so the lock does not
			// outlive this download.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return null;

	}

	private final class ProgressReporter implements UrlDownloader.ProgressListener {

		private String fromUri;
		private long totalBytes;
		private Intent sourceIntent;
		// Set on the main thread while the worker thread polls it in onProgress.
		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent sourceIntent) {
			this.fromUri = fromUri;
			this.sourceIntent = sourceIntent;
		}

		/**
		 * Progress is reported every 5% of the total or every 2 MiB, whichever is larger: 100 MiB
		 * gives 5 MiB, 10 MiB gives 2 MiB, and a total still at 0 gives 2 MiB.
		 */
		@Override public final int getUpdateInterval() {
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		/**
		 * Skips the broadcast once cancelled and returns the flag so the caller can see the
		 * cancel.
		 */
		@Override public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
			}
			return cancelled;
		}

		@Override public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * Each broadcast copies all extras of the request so receivers can match it to their call,
	 * then overwrites the keys it sets; here TO_PATH becomes the resolved absolute path, which
	 * differs from the request when that named a directory.
	 */
	private void broadcastDownloading(String fromUri, String toUri, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI", fromUri);
		intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TO_PATH", toUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI", fromUri);
		intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The message comes from the IOException or a string resource and may be null.
	 */
	private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI", fromUri);
		intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * As in broadcastDownloading, TO_PATH holds the final absolute file path.
	 */
	private void broadcastComplete(String fromUri, String toUri, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction("com.cysator.ruqyah.pengusir.jin.mp3.offline.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.FROM_URI", fromUri);
		intent.putExtra("com.cysator.ruqyah.pengusir.jin.mp3.offline.extra.TO_PATH", toUri);
		broadcastManager.sendBroadcast(intent);
	}
}
