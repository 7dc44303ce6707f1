/*
 * Registers one file with the media scanner through a chain of callbacks. The constructor
 * connects, the connected callback scans the file, and the completion callback disconnects.
 */
package com.evdevio.mvt;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Asks the media scanner to add one file, then disconnects.
 */
public class UtilMediaScannerCustom implements MediaScannerConnection.MediaScannerConnectionClient {
    private final MediaScannerConnection connection;
    private final File file;

    public UtilMediaScannerCustom(Context c, File file) {
        this.file = file;
        connection = new MediaScannerConnection(c, this);
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // Passing a null MIME type lets the scanner infer the type from the file extension.
        connection.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        connection.disconnect();
    }
}
