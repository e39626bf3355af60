/*
 * Keeps downloaded streams as files named after the URL's hash code, on external storage when it
 * is mounted and in the app's internal cache otherwise. A running byte total starts from the
 * directory's size on disk and grows with each saveStream. Once it exceeds the 25 MB limit, the
 * least recently modified entries are deleted.
 */
package com.teldelor.demo.tools;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileCache {

    private static final String TAG = "FileCache";
    private File cacheDir;
    private long size = 0;
    /**
     * Static, so every instance shares one limit.
     */
    private static long limit = 25 * 1024 * 1024;    // 25MB

    public FileCache(Context context) {
        final String CACHE_PATH = "/Android/data/" + context.getPackageName() + "/cache/";
        // Find the dir to save cached images
        String sdState = android.os.Environment.getExternalStorageState();
        if (sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
            File sdDir = Environment.getExternalStorageDirectory();
            cacheDir = new File(sdDir + CACHE_PATH, "images");
        } else
            cacheDir = context.getCacheDir();

        if (!cacheDir.exists())
            cacheDir.mkdirs();

        // Seeds the running total from whatever is already on disk.
        size = dirSize(cacheDir);
        Log.i(TAG, "initial cache size=" + size);
    }

    public File getFile(String url) {
        // The name is the decimal hash code, so "a" maps to a file named 97, and distinct URLs
        // with equal hashes share one file.
        String filename = String.valueOf(url.hashCode());
        return new File(cacheDir, filename);

    }

    /**
     * Copies in 1 KB chunks; the size is counted and eviction checked only after a complete copy.
     */
    public void saveStream(InputStream in, File f) {
        try {
            OutputStream os = new FileOutputStream(f);
            try {
                int count;
                byte[] buffer = new byte[1024];
                while ((count = in.read(buffer, 0, buffer.length)) != -1) {
                    os.write(buffer, 0, count);
                }
            } catch (Exception e) {
                // A failed copy closes and deletes the partial file, then rethrows to the outer
                // catch, which only logs it.
                os.close();
                f.delete();
                throw e;
            }
            os.close();

            size += f.length();
            checkSize();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private synchronized void checkSize() {
        Log.i(TAG, "cache size=" + size);
        if (size > limit) {
            // Timestamps are read once so that files touched during the sort cannot change their
            // order midway.
            List<File> files = Arrays.asList(cacheDir.listFiles());
            final Map<File, Long> staticLastModifiedTimes = new HashMap<>();
            for (File f : files) {
                staticLastModifiedTimes.put(f, f.lastModified());
            }
            // Oldest files first
            Collections.sort(files,
                    new Comparator<File>() {
                        public int compare(File f1, File f2) {
                            return staticLastModifiedTimes.get(f1).compareTo(staticLastModifiedTimes.get(f2));
                        }
                    });
            for (File file : files) {
                long len = file.isDirectory() ? dirSize(file) : file.length();
                // Only files actually deleted are subtracted from the running size; subdirectories
                // that cannot be deleted are dropped from it as well.
                if (file.delete() || file.isDirectory()) {
                    Log.d(TAG, "delete fail size: " + len);
                    size -= len;
                }
                // Stops as soon as the total is back at or under the limit: at 26 MB, deleting a 2
                // MB oldest file leaves 24 MB and ends the loop.
                if (size <= limit)
                    break;
            }
            Log.i(TAG, "Clean cache. New size " + size);

        }
    }

    public void clear() {
        File[] files = cacheDir.listFiles();
        if (files == null)
            return;
        for (File f : files)
            f.delete();
        // Recomputed from disk because a non-empty subdirectory fails to delete and still counts
        // toward the size.
        size = dirSize(cacheDir);
    }

    private static long dirSize(File dir) {
        // Recursive sum of file lengths; a missing directory counts as 0.
        if (dir.exists()) {
            long result = 0;
            File[] fileList = dir.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                // Recursive call if it's a directory
                if (fileList[i].isDirectory()) {
                    result += dirSize(fileList[i]);
                } else {
                    // Sum the file size in bytes
                    result += fileList[i].length();
                }
            }
            return result; // return the file size
        }
        return 0;
    }

}
