/*
 * Checks MainActivity's start and back press through Robolectric's shadow WebView. The first test
 * needs index.html loaded from the https asset host, existing assets served with 200 and a missing
 * one with 404. Any other scheme or host must get an empty 403 and be kept out of navigation. The
 * second follows the back press through the page's Escape script: a true result stops there, false
 * goes back while the WebView has history and finishes the activity once it has none.
 */
package com.obvilia.rewards;

import static com.obvilia.rewards.Launch.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ASSETS = "https://appassets.androidplatform.net/assets/";

    @Test public void startLoadsThePageAndServesOnlyBundledAssets() throws Exception {
        Launch app = new Launch();
        assertEquals(R.style.AppTheme, app.activity.getApplicationInfo().theme);
        assertEquals(R.drawable.ic_obvilia, app.activity.getApplicationInfo().icon);
        assertEquals(ASSETS + "index.html", shadowOf(app.web).getLastLoadedUrl());
        WebViewClient client = shadowOf(app.web).getWebViewClient();

        WebResourceResponse asset = client.shouldInterceptRequest(app.web, request(ASSETS + "schema.sql"));
        assertEquals(200, asset.getStatusCode());
        assertArrayEquals(app.activity.getAssets().open("schema.sql").readAllBytes(), asset.getData().readAllBytes());
        assertEquals(404, client.shouldInterceptRequest(app.web, request(ASSETS + "missing.js")).getStatusCode());
        // false lets the WebView itself load pages from the asset origin.
        assertFalse(client.shouldOverrideUrlLoading(app.web, request(ASSETS + "index.html")));

        for (String url : new String[]{"http://appassets.androidplatform.net/assets/index.html", "https://example.com/assets/index.html"}) {
            WebResourceResponse blocked = client.shouldInterceptRequest(app.web, request(url));
            assertEquals(403, blocked.getStatusCode());
            // The 403 body is empty: the first read is already end of stream.
            assertEquals(-1, blocked.getData().read());
            assertTrue(client.shouldOverrideUrlLoading(app.web, request(url)));
        }
    }

    @Test public void backClosesADialogThenGoesBackThenFinishes() {
        Launch app = new Launch();
        ShadowWebView web = shadowOf(app.web);
        web.setCanGoBack(true);
        app.activity.onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("'Escape'"));
        // The script's result "true" means the page handled Escape, so no history step follows.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, web.getGoBackInvocations());

        app.activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(app.activity.isFinishing());

        // With no history, a false result falls to the default back press, which finishes the
        // activity.
        web.setCanGoBack(false);
        app.activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(app.activity.isFinishing());
    }
}
