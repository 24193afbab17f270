/*
 * Fetches one request at a time on a worker thread. It opens the URI, refuses an HTTP error or a
 * listed content type, copies the body into TO_PATH.part while sending progress, and renames the
 * part file onto TO_PATH at the end. Cancellation is checked between reads.
 */
package com.dalmetia.roro;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches one URI at a time (http, https or file) into TO_PATH, through a ".part" file so that a
 * failed fetch leaves nothing at TO_PATH. It sends DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or
 * CANCELLED, as AudioCacheService.FileDownloaderReceiver reads them.
 */
public class FileDownloader extends CacheWorker {
    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // The part file sits next to the target, so the final rename stays within one folder.
        File part = new File(toPath + ".part");
        // Sent before connecting, so even a failure to connect follows a DOWNLOADING event.
        send(result("DOWNLOADING", intent));
        try {
            URLConnection connection = new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.dalmetia.roro.extra.ACCEPT_HEADER");
            if (accept != null) {
                // Set before getResponseCode connects, because request properties cannot be set
                // once the connection is made.
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                // Only http and https connections are checked this way; a file URI has no response
                // code.
                int code = ((HttpURLConnection) connection).getResponseCode();
                // Codes under 400 pass, and the body of an error response is never read.
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.dalmetia.roro.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, trimmed and lowercased, so
            // "text/html; charset=utf-8" matches an entry "text/html".
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable type " + type + " for " + fromUri);
            }
            // An unknown length (-1) becomes 0, and PROGRESS then carries 0 as the total.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            // Progress goes out at most once per percent, or per 64 KiB of an unknown length.
            long step = Math.max(totalBytes / 100, 65536);
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int n;
                // cancelled is tested before each read, but a read that is already blocked
                // finishes first.
                while (!cancelled && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    // A chunk that reaches or crosses a multiple of step sends one event. With
                    // 100000 bytes, step is max(1000, 65536) = 65536, so one event goes out once
                    // the count reaches 65536.
                    if ((progressBytes + n) / step > progressBytes / step) {
                        sendProgress(intent, progressBytes + n, totalBytes);
                    }
                    progressBytes += n;
                }
            }
            // The streams are closed by now. Removing the part file leaves nothing behind from a
            // cancelled fetch.
            if (cancelled) {
                part.delete();
                send(result("CANCELLED", intent));
                return;
            }
            // Always sent once more, so the last PROGRESS carries the full count even when no
            // multiple of step was crossed.
            sendProgress(intent, progressBytes, totalBytes);
            // A false return becomes an error, and the catch then removes the part file.
            if (!part.renameTo(new File(toPath))) {
                throw new IOException("Unable to write " + toPath);
            }
            send(result("DOWNLOADED", intent));
        } catch (IOException e) {
            // Also reached when the failure came before the part file existed; delete then has
            // nothing to remove.
            part.delete();
            sendError(intent, e);
        }
    }

    private void sendProgress(Intent request, long progressBytes, long totalBytes) {
        send(result("PROGRESS", request)
                .putExtra("com.dalmetia.roro.extra.PROGRESS_BYTES", progressBytes)
                .putExtra("com.dalmetia.roro.extra.TOTAL_BYTES", totalBytes));
    }
}
