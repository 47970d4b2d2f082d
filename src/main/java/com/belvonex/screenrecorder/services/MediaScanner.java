/*
 * Runs one media-scanner pass for a single file path on behalf of ViewService. The constructor
 * connects at once, and once the connection is up it scans the path. When the scan completes, it
 * disconnects and asks the service to drop the connection from its pending set. scanFile returns
 * the connection so the service can keep it until that happens.
 */
package com.belvonex.screenrecorder.services;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

/**
 * Scans a media file (image/video) and tells the service when the scan is done.
 */
class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection connection;
    private final String path;
    private ViewService service;

    private MediaScanner(ViewService service, String path) {
        this.path = path;
        this.service = service;
        connection = new MediaScannerConnection(service, this);
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        connection.scanFile(path, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // A null uri means the scan failed. The connection is still closed and released in that
        // case.
        if (uri == null) Log.e("Scanner connection", "onScanCompleted: failed to scan the file");
        connection.disconnect();
        service.removePendingScan(connection);
    }

    static MediaScannerConnection scanFile(ViewService service, String path) {
        return new MediaScanner(service, path).connection;
    }
}
