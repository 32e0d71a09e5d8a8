/*
 * Runs each request on the IntentService worker thread, one at a time. It reads the item, folder
 * and sound type from extras, picks the matching public folder, copies the audio there and records
 * it in MediaStore. It then sets the copy as the system default. Every outcome, success or any
 * exception, ends in exactly one local broadcast.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers it with
 * MediaStore as that kind and makes it the default sound of that type. Broadcasts RINGTONE_SET,
 * or ERROR with MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Extras and broadcast actions are this prefix plus a short name, so senders and receivers
	 * must build them the same way.
	 */
	private static final String PREFIX = "com.cysator.ruqyah.pengusir.jin.mp3.offline.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent result;
		try {
			AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
			String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
			// Without the extra the sound becomes a ringtone. Any value other than the
			// notification and alarm types also lands in the Ringtones folder.
			int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The file keeps the uri's last path segment as its name: a/b/track.mp3 gives
			// track.mp3. A missing item makes this line throw and report ERROR.
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type is guessed from the name's extension alone; an unknown extension
			// stores null.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// Assets are found relative to the playlist folder, like the player opens them. The source
			// is opened first, so a source that can't be read leaves no MediaStore row or output behind.
			InputStream in = item.isAsset()
					? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(Uri.parse(item.uri).getPath());
			// Built on every version, because it also serves as the fallback default below when
			// MediaStore gives no uri.
			File file = new File(Environment.getExternalStoragePublicDirectory(dirName), name);
			Uri uri = null;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Since Android 10 MediaStore places the file itself and refuses a path (_data).
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
				// On Android 10 and up the row is created first, and the bytes are then written
				// through its content uri.
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = getContentResolver().openOutputStream(uri);
			} else {
				// Creates the public folder if needed. The result is ignored, so a failure shows
				// up as the FileOutputStream throwing.
				file.getParentFile().mkdirs();
				out = new FileOutputStream(file);
				// The insert that records this path runs only after every byte is written, so
				// MediaStore never registers a partial file here.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			}
			// Both streams close here even when a read or write throws.
			try (InputStream from = in; OutputStream to = out) {
				byte[] buffer = new byte[8192];
				for (int n; (n = from.read(buffer)) != -1; ) {
					to.write(buffer, 0, n);
				}
			}
			// Only the pre-Android 10 branch reaches here with a null uri; insert may still return
			// null.
			if (uri == null) {
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
			// When MediaStore does not register it, the file itself becomes the default.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri != null ? uri : Uri.fromFile(file));
			result = new Intent(PREFIX + "RINGTONE_SET");
		} catch (Exception e) {
			e.printStackTrace();
			// The exception's text goes back in MESSAGE for the receiver to show.
			result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "MESSAGE", String.valueOf(e));
		}
		// Receivers' IntentFilters must list CATEGORY_DEFAULT, since a filter matches only if it
		// holds every category the intent carries.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
