package ch.jaldanex.itkuran;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Fetches files from the app's server. Paths are relative to the server's base address, such as
 * "audio/arapski/Alafasy_128kbps/001001.mp3".
 */
final class LoadProxy {
    static final String DEFAULT_SERVER_URL = "https://apps.example/it-apps/it-kuran/";
    private static final int TIMEOUT_MS = 30000;

    static final class DownloadResult {
        final boolean ok;
        final String error;
        final int status;

        DownloadResult(boolean ok, String error, int status) {
            this.ok = ok;
            this.error = error;
            this.status = status;
        }
    }

    private final String serverUrl;

    LoadProxy(String serverUrl) {
        this.serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
    }

    /**
     * Writes the file over target. kind names what is fetched ("audio", "update"); every kind comes
     * from the same server. ok only for a 2xx answer whose whole body was written; otherwise target
     * is deleted, error is a short code and status the HTTP code, or 0 where no answer came.
     */
    DownloadResult downloadToFile(String kind, String path, File target) {
        HttpURLConnection connection = null;
        int status = 0;
        try {
            connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            status = connection.getResponseCode();
            if (status < 200 || status >= 300) return failed(target, "download_failed", status);
            long expected = connection.getContentLengthLong();
            long written = 0L;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target, false)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    written += read;
                }
            }
            if (expected >= 0L && written != expected) return failed(target, "incomplete", status);
            return new DownloadResult(true, "", status);
        } catch (SocketTimeoutException e) {
            return failed(target, "timeout", status);
        } catch (IOException | RuntimeException e) {
            return failed(target, "network", status);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static DownloadResult failed(File target, String error, int status) {
        target.delete();
        return new DownloadResult(false, error, status);
    }
}
