package com.belvonex.screenrecorder.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import android.support.v4.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's MediaStore for the `media` authority, as far as the app uses it: the files under
 * Movies (videos) and Pictures (images) are its rows, with the columns the app projects, filtered
 * by "_data like ?" and ordered by "date_added [DESC]". Video durations and thumbnail frames come
 * from the ShadowMediaMetadataRetriever data the test gave for the file, as the media scanner
 * reads them from the file; an image's thumbnail is the image itself. A row's _id stays with its
 * path; a deleted file's row is gone from the next query. Scans the app asks for are kept in
 * {@link #scanned}.
 */
public class MediaStoreProvider extends ContentProvider {

    /** The paths the media scanner was asked to scan, in order. */
    public static final List<String> scanned = new CopyOnWriteArrayList<>();

    private final HashMap<String, Long> ids = new HashMap<>();

    /**
     * Also lays out storage as a device does: the public folders inside the external storage
     * directory, whose paths the manifest's FileProvider parses afresh, as in a new process (its
     * cache is static and Robolectric keeps it from test to test).
     */
    public static MediaStoreProvider register() throws ReflectiveOperationException {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        scanned.clear();
        return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Writes a file into directory/SnapchatRecord, ageSeconds old, for the provider to list. */
    public static File makeFile(String directory, String name, byte[] content, int ageSeconds) throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(directory), "SnapchatRecord");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        file.setLastModified(System.currentTimeMillis() - ageSeconds * 1000L);
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private boolean isVideo(Uri uri) {
        return uri.getPathSegments().contains("video");
    }

    private List<File> files(Uri uri) {
        List<File> files = new ArrayList<>();
        collect(Environment.getExternalStoragePublicDirectory(
                isVideo(uri) ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES), files);
        return files;
    }

    private void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, out);
            } else {
                out.add(child);
            }
        }
    }

    private long idOf(File file) {
        Long id = ids.get(file.getPath());
        if (id == null) {
            id = ids.size() + 1L;
            ids.put(file.getPath(), id);
        }
        return id;
    }

    private File fileOf(Uri uri) throws FileNotFoundException {
        long id = Long.parseLong(uri.getLastPathSegment());
        for (File file : files(uri)) {
            if (idOf(file) == id) {
                return file;
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    private Object column(String name, File file) {
        switch (name) {
            case "_id":
                return idOf(file);
            case "_display_name":
                return file.getName();
            case "_data":
                return file.getPath();
            case "title":
                return file.getName().replaceFirst("\\.[^.]*$", "");
            case "_size":
                return file.length();
            case "date_added":
                return file.lastModified() / 1000;
            case "duration":
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(file.getPath());
                return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            default:
                throw new IllegalArgumentException("column not kept here: " + name);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, final String sortOrder) {
        List<File> files = files(uri);
        if (selection != null) {
            // "_data like ?" with a "dir/%" argument: every file below dir.
            String prefix = selectionArgs[0].substring(0, selectionArgs[0].length() - 1);
            for (int i = files.size() - 1; i >= 0; i--) {
                if (!files.get(i).getPath().startsWith(prefix)) {
                    files.remove(i);
                }
            }
        }
        if (sortOrder != null) {
            final String[] order = sortOrder.split(" ");
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    int result = Long.compare((Long) column(order[0], a), (Long) column(order[0], b));
                    return order.length > 1 && order[1].equalsIgnoreCase("DESC") ? -result : result;
                }
            });
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File file : files) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String name : projection) {
                row.add(column(name, file));
            }
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** A thumbnail, as ContentResolver.loadThumbnail asks for it. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        File file = fileOf(uri);
        if (isVideo(uri)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getPath());
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null) {
                throw new FileNotFoundException("no frame for " + file);
            }
            File thumb = new File(getContext().getCacheDir(), "thumb" + idOf(file) + ".jpg");
            try (FileOutputStream out = new FileOutputStream(thumb)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
            file = thumb;
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    /** MediaStore.scanFile, as the device's media scanner answers it: the file's content Uri. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        scanned.add(arg);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + scanned.size()));
        return out;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
