/*
 * Exposes native Android features to JavaScript running in a WebView: keeping the screen on, a
 * foreground playback service, offline audio through NativeAudioManager, app updates, external
 * links, closing the app and sharing. Bridge methods are called on a WebView background thread, so
 * work that touches the window or starts activities is posted with runOnUiThread. When no
 * NativeAudioManager was supplied, the audio methods return false, an empty string or an error
 * JSON instead of throwing. Sharing the app copies a bundled icon into the cache and hands it out
 * through a FileProvider, and falls back to a plain-text share if any step fails.
 */
package ch.jaldanex.itkuran;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class NativeBridge {
    private static final String DEFAULT_INSTALL_URL = "https://apps.example/it-apps/it-kuran/download/it-kuran-202608190002.apk";

    private final Activity activity;
    private final NativeAudioManager nativeAudioManager;

    /**
     * nativeAudioManager may be null, and every audio method checks for that before using it.
     */
    NativeBridge(Activity activity, NativeAudioManager nativeAudioManager) {
        this.activity = activity;
        this.nativeAudioManager = nativeAudioManager;
    }

    @JavascriptInterface
    public boolean isAndroid() { return true; }

    @JavascriptInterface
    public String getVersionName() { return BuildConfig.VERSION_NAME; }

    @JavascriptInterface
    public void setKeepScreenOn(boolean enabled) {
        // Window flags may only be changed on the UI thread, not on the bridge thread this call
        // arrives on.
        activity.runOnUiThread(() -> {
            if (enabled) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    @JavascriptInterface
    public void setPlaybackActive(boolean active, String title) {
        // The application context, not the activity, is used to start and stop the service.
        Context c = activity.getApplicationContext();
        Intent intent = new Intent(c, PlaybackKeepAliveService.class);
        if (active) {
            intent.setAction(PlaybackKeepAliveService.ACTION_START);
            // A null or blank title falls back to the app name, which is the same rule the service
            // applies on its side.
            intent.putExtra(PlaybackKeepAliveService.EXTRA_TITLE,
                    title == null || title.trim().isEmpty() ? "iT-Kur'an" : title.trim());
            // startForegroundService obliges the service to call startForeground soon after, which
            // PlaybackKeepAliveService.onStartCommand does.
            c.startForegroundService(intent);
        } else {
            c.stopService(new Intent(c, PlaybackKeepAliveService.class));
        }
    }

    @JavascriptInterface
    public String getNativeAudioStatus() {
        return nativeAudioManager == null ? "{\"ok\":false,\"error\":\"native_audio_unavailable\"}"
                : nativeAudioManager.statusJson();
    }

    @JavascriptInterface
    public boolean startNativeAudioDownload() {
        if (nativeAudioManager == null) return false;
        // Without persistent storage, MainActivity takes over the storage request and the download
        // start, so true here only means that the request was handed off, not that a download is
        // running.
        if (!nativeAudioManager.hasPersistentStorage()) {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).requestAudioStorageAndStartDownload();
                return true;
            }
            return false;
        }
        return nativeAudioManager.startFullDownload();
    }

    @JavascriptInterface
    public void pauseNativeAudioDownload() {
        if (nativeAudioManager != null) nativeAudioManager.pauseFullDownload();
    }

    @JavascriptInterface
    public boolean hasOfflineAudio(String kind, int surah, int ayah) {
        return nativeAudioManager != null && nativeAudioManager.hasAudio(kind, surah, ayah);
    }

    @JavascriptInterface
    public String getOfflineAudioUrl(String kind, int surah, int ayah) {
        // An empty string tells the JavaScript side that no local file URL is available.
        return nativeAudioManager == null ? "" : nativeAudioManager.localUrl(kind, surah, ayah);
    }

    @JavascriptInterface
    public String downloadOfflineAudio(String kind, int surah, int ayah, String remotePath) {
        return nativeAudioManager == null ? "{\"ok\":false,\"error\":\"native_audio_unavailable\"}"
                : nativeAudioManager.downloadOneNow(kind, surah, ayah, remotePath);
    }

    @JavascriptInterface
    public void downloadAndInstallUpdate() {
        if (activity instanceof MainActivity) ((MainActivity) activity).downloadAndInstallUpdate();
    }

    @JavascriptInterface
    public void openExternal(String url) {
        // Only https links are opened; null and any other scheme are dropped without notice.
        if (url == null || !url.startsWith("https://")) return;
        activity.runOnUiThread(() -> {
            // Failures such as no app being able to handle the link are ignored.
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) { }
        });
    }

    @JavascriptInterface
    public void closeApp() {
        activity.runOnUiThread(activity::finishAndRemoveTask);
    }

    @JavascriptInterface
    public void share(String title, String text) {
        activity.runOnUiThread(() -> shareText(title, text));
    }

    @JavascriptInterface
    public void shareApp(String title, String text) {
        activity.runOnUiThread(() -> {
            try {
                // If any step in this block throws, the catch falls back to a plain-text share,
                // which has no logo and no added install link.
                Uri logoUri = prepareShareLogo();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_SUBJECT, normalizedTitle(title));
                intent.putExtra(Intent.EXTRA_TEXT, ensureInstallLink(text));
                intent.putExtra(Intent.EXTRA_STREAM, logoUri);
                // The ClipData together with the read-grant flag lets the receiving app open the
                // content URI; EXTRA_STREAM alone does not carry that grant.
                intent.setClipData(ClipData.newUri(activity.getContentResolver(), "iT-Kur'an", logoUri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(intent, "Podijeli"));
            } catch (Exception ignored) {
                shareText(title, text);
            }
        });
    }

    /**
     * For example, "Salam" becomes "Salam", a blank line, the install label and the URL, while
     * null or blank text yields only the label and the URL.
     */
    private String ensureInstallLink(String text) {
        String value = text == null ? "" : text.trim();
        if (value.contains("http://") || value.contains("https://")) return value;
        if (!value.isEmpty()) value += "\n\n";
        return value + "Instalacija / izvor:\n" + DEFAULT_INSTALL_URL;
    }

    private void shareText(String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, normalizedTitle(title));
        intent.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
        activity.startActivity(Intent.createChooser(intent, "Podijeli"));
    }

    private String normalizedTitle(String title) {
        return title == null || title.trim().isEmpty() ? "iT-Kur'an" : title.trim();
    }

    private Uri prepareShareLogo() throws Exception {
        File shareDir = new File(activity.getCacheDir(), "shared");
        // Checks exists first, because mkdirs also returns false when the directory is already
        // there.
        if (!shareDir.exists() && !shareDir.mkdirs()) throw new IllegalStateException("share_cache_unavailable");
        File out = new File(shareDir, "iT-Kuran-logo.png");
        // The output stream truncates (append is false), so the cached file is overwritten with
        // the asset on every share.
        try (InputStream in = activity.getAssets().open("web/icons/icon-512.png");
             FileOutputStream fileOut = new FileOutputStream(out, false)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) fileOut.write(buffer, 0, read);
            fileOut.flush();
        }
        // getUriForFile throws if no FileProvider is registered under this authority, which sends
        // shareApp to its text fallback.
        return FileProvider.getUriForFile(activity, "ch.jaldanex.itkuran.fileprovider", out);
    }
}
