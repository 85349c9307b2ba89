// Stand-in for androidx.webkit's WebViewAssetLoader: serves the app's assets to a WebView over
// https://appassets.androidplatform.net, by path prefix.
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WebViewAssetLoader {
    private static final String HOST = "appassets.androidplatform.net";
    private final Map<String, PathHandler> handlers;

    private WebViewAssetLoader(Map<String, PathHandler> handlers) { this.handlers = handlers; }

    /** The response for an https request to the asset host under a handler's prefix, else null. */
    public WebResourceResponse shouldInterceptRequest(Uri url) {
        if (!"https".equals(url.getScheme()) || !HOST.equals(url.getHost()) || url.getPath() == null) return null;
        for (Map.Entry<String, PathHandler> entry : handlers.entrySet()) {
            if (url.getPath().startsWith(entry.getKey())) return entry.getValue().handle(url.getPath().substring(entry.getKey().length()));
        }
        return null;
    }

    public interface PathHandler { WebResourceResponse handle(String path); }

    public static final class AssetsPathHandler implements PathHandler {
        private final Context context;

        public AssetsPathHandler(Context context) { this.context = context; }

        @Override public WebResourceResponse handle(String path) {
            String mime = URLConnection.guessContentTypeFromName(path);
            try {
                return new WebResourceResponse(mime == null ? "text/plain" : mime, null, 200, "OK", null, context.getAssets().open(path));
            } catch (IOException missing) {
                // A missing asset gives a 404 here; androidx's handler returns a response with no
                // MIME type or data.
                return new WebResourceResponse("text/plain", null, 404, "Not Found", null, null);
            }
        }
    }

    public static final class Builder {
        private final Map<String, PathHandler> handlers = new LinkedHashMap<>();

        /**
         * Any path is accepted here, while androidx throws unless it starts and ends with a slash.
         */
        public Builder addPathHandler(String path, PathHandler handler) { handlers.put(path, handler); return this; }

        public WebViewAssetLoader build() { return new WebViewAssetLoader(handlers); }
    }
}
