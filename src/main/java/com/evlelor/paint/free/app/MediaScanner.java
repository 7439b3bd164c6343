/*
 * Asks the system media scanner to index one file: the constructor binds a connection with this
 * object as its client, the connected callback scans the stored absolute path, and the completion
 * callback disconnects, so each instance handles a single scan.
 */
package com.evlelor.paint.free.app;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

final class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection scanner;
    private String mimeType;
    private String filePath;

    public MediaScanner(Context context, File imageFile, String mimeType) {
        this.filePath = imageFile.getAbsolutePath();
        this.scanner = new MediaScannerConnection(context, this);
        this.scanner.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        this.scanner.scanFile(this.filePath, this.mimeType);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        this.scanner.disconnect();
    }
}
