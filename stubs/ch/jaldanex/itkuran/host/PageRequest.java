/*
 * Stand-in for the request that the system WebView hands to the app's WebViewClient when the page
 * loads a URL, such as the audio element fetching getOfflineAudioUrl's URL.
 */
package ch.jaldanex.itkuran.host;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Map;

public final class PageRequest implements WebResourceRequest {
    private final Uri url;
    private final Map<String, String> headers;

    public PageRequest(String url, Map<String, String> headers) {
        this.url = Uri.parse(url);
        this.headers = headers;
    }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return false; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return false; }
    @Override public String getMethod() { return "GET"; }
    @Override public Map<String, String> getRequestHeaders() { return headers; }
}
