/*
 * Builds output paths for recordings and screenshots in a subfolder of the public Movies and
 * Pictures folders, created on demand. It also turns paths into content URIs through a
 * FileProvider. A file name is an optional custom prefix followed by a timestamp, whose separators
 * depend on whether external storage accepts a colon in file names.
 */
package com.belvonex.screenrecorder.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public abstract class DirectoryUtils {

    public static String getMoviesDirectory() {
        String outDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                + File.separator + "SnapchatRecord";
        File outDir = new File(outDirPath);
        // If the subfolder is missing and cannot be created, the path falls back to the Movies
        // folder itself.
        if (!outDir.exists() && !outDir.mkdirs()) {
            Log.e("DirectoryUtils", "getMovieOutputDirectory: FAILED TO CREATE OUTPUT DIR");
            outDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                    .getAbsolutePath();
        }

        return outDirPath;
    }

    /**
     * The directory is resolved, and maybe created, on every call. Example: "trip" gives
     * "<dir>/trip <timestamp>.mp4"; a null or blank name gives "<dir>/<timestamp>.mp4".
     */
    public static String buildVideoPath(String customName) {
        return getMoviesDirectory()
                + File.separator
                + (customName == null || customName.trim().isEmpty() ? "" : customName + " ")
                + timestampString()
                + ".mp4";
    }

    public static String getPicturesDirectory() {
        String outDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + File.separator + "SnapchatRecord";
        File outDir = new File(outDirPath);
        // Same fallback as for movies, to the Pictures folder itself.
        if (!outDir.exists() && !outDir.mkdirs()) {
            Log.e("DirectoryUtils", "getScreenshotOutputDirectory: FAILED TO CREATE OUTPUT DIR");
            outDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    .getAbsolutePath();
        }

        return outDirPath;
    }

    public static String buildScreenshotPath(String customName) {
        return getPicturesDirectory()
                + File.separator
                + (customName == null || customName.trim().isEmpty() ? "" : customName + " ")
                + timestampString()
                + ".jpg";
    }

    /**
     * The authority must match the FileProvider declared for the app, or getUriForFile throws
     * IllegalArgumentException.
     */
    public static Uri getUriForFile(Context ctx, String filePath) {
        return FileProvider.getUriForFile(ctx,
                "com.belvonex.snapchatrecord.fileprovider", new File(filePath));
    }

    private static CharSequence timestampString() {
        //check whether ':' is allowed in file names on the storage
        boolean isColonOK = false;
        // A probe file is created and deleted on each call. An existing file with that name also
        // counts as proof that colons work.
        File colonFile = new File(Environment.getExternalStorageDirectory(), "COLONS:OK");
        try {
            isColonOK = colonFile.exists() || colonFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        colonFile.delete();

        // Colons give "yyyy-MM-dd_HH:mm:ss"; otherwise underscores replace them in the time part
        // and a space separates date and time.
        return isColonOK ? DateFormat.format("yyyy-MM-dd_HH:mm:ss", new Date())
                : DateFormat.format("yyyy-MM-dd HH_mm_ss", new Date());
    }
}
