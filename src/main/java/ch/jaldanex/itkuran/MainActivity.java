/*
 * Hosts the bundled web page in a WebView and links it to native code. Each request to the app's
 * own host goes through serveLocal, which answers from assets/web or hands /native-audio/ paths to
 * NativeAudioManager. The page calls native code through NativeBridge, and audio status comes back
 * to it as a JavaScript call. One LoadProxy, built in onCreate from the stored server setting,
 * serves both the audio manager and the update download, which runs on its own thread and then
 * opens the package installer.
 */
package ch.jaldanex.itkuran;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public final class MainActivity extends Activity {
    /** Settings of the app; PREF_SERVER_URL is the base address that LoadProxy fetches from. */
    public static final String SETTINGS = "itq_settings";
    public static final String PREF_SERVER_URL = "server_url";
    private static final int REQUEST_AUDIO_TREE = 41;
    /**
     * Requests to any other host make serveLocal return null, so the WebView fetches them itself.
     */
    private static final String APP_HOST = "appassets.androidplatform.net";
    private static final String UPDATE_PATH = "download/it-kuran-202608190002.apk";

    private WebView webView;
    private LoadProxy loadProxy;
    private NativeAudioManager nativeAudioManager;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadProxy = new LoadProxy(getSharedPreferences(SETTINGS, MODE_PRIVATE)
                .getString(PREF_SERVER_URL, LoadProxy.DEFAULT_SERVER_URL));
        // The audio manager shares loadProxy, so audio and the update come from the same server.
        nativeAudioManager = new NativeAudioManager(this, loadProxy);

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return serveLocal(request);
            }
        });
        // Added before loadUrl, so the page has the NativeBridge object from its first load.
        webView.addJavascriptInterface(new NativeBridge(this, nativeAudioManager), "NativeBridge");
        // The listener can be called off the UI thread, so the push is posted there. The guard
        // skips the call until the page defines onNativeAudioStatus.
        nativeAudioManager.setListener(json -> runOnUiThread(() ->
                webView.evaluateJavascript("window.onNativeAudioStatus && onNativeAudioStatus(" + json + ")", null)));
        setContentView(webView);
        webView.loadUrl("https://" + APP_HOST + "/index.html");
    }

    /**
     * Stored audio under /native-audio/ goes to the audio manager; every other path of the app's
     * origin is a file of the bundled page under assets/web.
     */
    private WebResourceResponse serveLocal(WebResourceRequest request) {
        Uri url = request.getUrl();
        String path = url.getPath();
        if (!APP_HOST.equals(url.getHost()) || path == null) return null;
        if (path.startsWith("/native-audio/")) return nativeAudioManager.serveAudio(request);
        // For /index.html the extension is html and the type is text/html. An unknown extension
        // gives a null type.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        try {
            return new WebResourceResponse(mime, "UTF-8", getAssets().open("web" + path));
        } catch (IOException e) {
            // A path with no asset, such as /nothing.js, gets a 404 with no body.
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        }
    }

    void requestAudioStorageAndStartDownload() {
        runOnUiThread(() -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_AUDIO_TREE));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_AUDIO_TREE) return;
        // A cancelled picker and a result without data both count as a cancel.
        Uri tree = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (tree == null) {
            nativeAudioManager.storageSelectionCancelled();
            return;
        }
        // Keeps access to the folder across restarts, where NativeAudioManager restores it.
        getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // A full download starts only if the audio manager accepts the tree.
        if (nativeAudioManager.setStorageTree(tree)) nativeAudioManager.startFullDownload();
    }

    void downloadAndInstallUpdate() {
        new Thread(() -> {
            File dir = new File(getCacheDir(), "update");
            File apk = new File(dir, "it-kuran-update.apk");
            // The && skips the download when the folder can't be made. Every failed download has
            // already deleted apk.
            boolean ok = (dir.isDirectory() || dir.mkdirs()) && loadProxy.downloadToFile("update", UPDATE_PATH, apk).ok;
            runOnUiThread(() -> {
                if (!ok) {
                    Toast.makeText(this, "Preuzimanje ažuriranja nije uspjelo", Toast.LENGTH_LONG).show();
                    return;
                }
                Intent install = new Intent(Intent.ACTION_VIEW);
                // The installer gets a content URI with a read grant instead of a path into the
                // app's private cache.
                install.setDataAndType(FileProvider.getUriForFile(this, "ch.jaldanex.itkuran.fileprovider", apk),
                        "application/vnd.android.package-archive");
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(install);
            });
        }, "itq-update").start();
    }

    @Override
    protected void onDestroy() {
        // Shut down before the WebView is destroyed, since its listener pushes status into the
        // WebView.
        nativeAudioManager.shutdown();
        webView.destroy();
        super.onDestroy();
    }
}
