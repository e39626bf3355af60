/*
 * Static helpers for copying bytes between streams and files, building app-specific paths under
 * external storage, wrapping text in a minimal HTML page, and checking email syntax.
 * copyInputStreamToFile writes a stream into the app's internal cache directory through
 * copyInOutBufferedStream, while savefile copies a local file named by a Uri into a new temp file.
 * getExternalStorageAppFilesFile builds on buildExternalStorageAppFilesDirs, which in turn builds
 * on buildPath. Most methods catch and log their I/O errors instead of throwing them.
 */
package com.teldelor.demo.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * pageWebInfo puts this prefix before the joined body and the LEFT_WEB suffix after it.
     */
    private static final String START_WEB = "<!DOCTYPE html><html><head></head><body>";
    private static final String LEFT_WEB = "</body></html>";
    public static final String DIR_ANDROID = "Android";
    private static final String DIR_DATA = "data";
    private static final String DIR_FILES = "files";
    private static final String DIR_CACHE = "cache";

    /**
     * Copies the stream in chunks of up to 1024 bytes until read returns -1, and closes neither
     * stream. Any exception ends the copy and is reported to Crashlytics, so the caller gets no
     * signal that the output may be partial.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        try {
            final int buffer_size = 1024;
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1) {
                    break;
                }
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
            /*
             * Report non-fatal error to Crashlytics
             */
            Crashlytics.logException(ex);
        }
    }


    /**
     * Calls mkdirs on each missing directory and only logs when the directory still does not exist
     * afterwards. Every entry is kept at its original index, so the result has the same length and
     * contents as the input.
     */
    private static File[] ensureExternalDirsExistOrFilter(File[] rawDirs) {
        File[] validDirs = new File[rawDirs.length];
        for (int i = 0; i < rawDirs.length; i++) {
            final File dir = rawDirs[i];
            if (!dir.exists() && !dir.mkdirs()) {
                if (!dir.exists()) {
                    Log.e(TAG, "dir doesn't exist");
                }
            }
            validDirs[i] = dir;
        }
        return validDirs;
    }

    /**
     * Only composes the path and creates nothing on disk. For example, root "/sdcard" and package
     * "a.b" give /sdcard/Android/data/a.b/files.
     */
    public static synchronized File buildExternalStorageAppFilesDirs(String rootExternalStorageDir, String packageName) {
        return buildPath(rootExternalStorageDir, DIR_ANDROID, DIR_DATA, packageName, DIR_FILES);
    }

    /**
     * Returns null for a null context, a null filename, or any storage state other than mounted.
     * Otherwise it returns a File inside the app's files directory without checking that the file
     * exists.
     */
    @Nullable
    public static synchronized File getExternalStorageAppFilesFile(Context context,
                                                                   String filename) {
        if (context == null) {
            return null;
        }
        if (filename == null) {
            return null;
        }

        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {

            File dbDir = buildExternalStorageAppFilesDirs(Environment.getExternalStorageDirectory().getAbsolutePath(),
                    context.getPackageName());

            return new File(dbDir, filename);
        } else {
            return null;
        }
    }

    /**
     * Nests each segment under the previous one. With no extra segments, the result is just new
     * File(path).
     */
    public static synchronized File buildPath(String path, String... paths) {
        File file = new File(path);
        for (String s : paths) {
            file = new File(file, s);
        }
        return file;
    }

    /**
     * Writes to fileName in context.getCacheDir() and overwrites any existing file there. It reads
     * its context from TeldelorApplication.epApp. The output stream is closed in finally, but the
     * input stream is left open. A non-null result does not prove the write succeeded, because the
     * File is assigned before the output stream is opened.
     */
    public static File copyInputStreamToFile(InputStream in, final String fileName) {
        Log.d(TAG, "cache dir: " + getExternalStorageAppFilesFile(TeldelorApplication.epApp, DIR_CACHE));

        Context context = TeldelorApplication.epApp;
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }

        File internalCache = context.getCacheDir();
        Log.d(TAG, "cache dir: " + internalCache);
        File[] ff = {internalCache};
        Log.d(TAG, "files: " + ensureExternalDirsExistOrFilter(ff));

        OutputStream out = null;
        File file = null;
        try {
            file = new File(internalCache, fileName);
            out = new FileOutputStream(file);
            copyInOutBufferedStream(in, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                // Close the stream
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    /**
     * Copying stops on any read result of 0 or less. The method returns the byte count, for
     * example 1024 + 1024 + 452 = 2500 for a 2500-byte stream.
     */
    public static long copyInOutBufferedStream(final InputStream in, final OutputStream out)
            throws IOException {
        long size = 0;
        final byte[] b = new byte[1024];
        int len;

        while ((len = in.read(b)) > 0) {
            out.write(b, 0, len);
            size += len;
        }

        return size;
    }

    /**
     * Null or empty arguments are skipped, and each remaining one is wrapped in its own div, in
     * argument order.
     */
    public static String pageWebInfo(String... str) {
        String info = "";
        for (String s : str) {
            if (!TextUtils.isEmpty(s)) {
                info = info + "<div>" + s + "</div>";
            }
        }
        // Entities are decoded across the whole joined body, div tags included. For example,
        // ("a&lt;b", null) gives START_WEB + "<div>a<b</div>" + LEFT_WEB.
        info = START_WEB + info.replace("&nbsp;", " ").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">") + LEFT_WEB;
        return info;
    }

    /**
     * Treats the Uri's path as a local file path. The regex splits only at the last dot, so
     * "report.v2.pdf" becomes prefix "report.v2" and suffix ".pdf". A name with no dot makes
     * arr[1] out of range, and File.createTempFile rejects prefixes shorter than 3 characters.
     * Both cases are caught and make the method return null.
     */
    public static String savefile(Uri sourceuri, String filename) {
        Uri sourceFilename = sourceuri;
        String destinationFilename = null;

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(sourceFilename.getPath()));
            String[] arr = filename.split("\\.(?=[^\\.]+$)");
            File file = File.createTempFile(arr[0], "." + arr[1]);
            bos = new BufferedOutputStream(new FileOutputStream(file, false));
            byte[] buf = new byte[1024];
            int len = bis.read(buf);
            while (len != -1) {
                bos.write(buf, 0, len);
                len = bis.read(buf);
            }
            // The path is set only after the whole copy loop finishes, so a failure during copying
            // leaves the result null.
            destinationFilename = file.getAbsolutePath();

        } catch (IOException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            Log.e(TAG, "stream operation", e);
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close operation", e);
            }
        }
        return destinationFilename;
    }

    /**
     * The whole string must match Android's email pattern, not just a substring of it.
     */
    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

}
