package standin;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/** Test helper: a plain GET of a page's main frame, as the platform web view reports it. */
public final class MainFrameRequest implements WebResourceRequest {
    private final String url;

    public MainFrameRequest(String url) {
        this.url = url;
    }

    public Uri getUrl() { return Uri.parse(url); }
    public boolean isForMainFrame() { return true; }
    public boolean isRedirect() { return false; }
    public boolean hasGesture() { return false; }
    public String getMethod() { return "GET"; }
    public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
}
