/*
 * Only the exact MEDIA_MOUNTED state counts; read-only, shared or removed media give false.
 */
package com.cysator.ruqyah.pengusir.jin.mp3.offline;

import android.os.Environment;

/*
    Tells whether the external storage that holds the audio cache is mounted writable.
 */
final class ExternalStorage {

    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
