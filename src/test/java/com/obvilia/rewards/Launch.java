/*
 * Starts MainActivity through Robolectric and calls the object registered on its WebView as
 * ObviliaAndroid by reflection, as page script would; post, error and data go through its request
 * method and parse the string answer as JSON.
 */
package com.obvilia.rewards;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** MainActivity started as Android starts it, and calls on the bridge it registers as ObviliaAndroid. */
final class Launch {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * The WebView must be the first child of the content view, or this cast fails.
     */
    final WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

    /** A WebView's request for the url. */
    static WebResourceRequest request(String url) {
        // The handler returns the parsed Uri for every method, so getUrl is the only method of
        // this request that answers correctly.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    Object call(String method, String... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("ObviliaAndroid");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        // A bridge method is found only when it is public and takes exactly as many String
        // parameters as args holds.
        Method target = bridge.getClass().getMethod(method, types);
        target.setAccessible(true);
        return target.invoke(bridge, (Object[]) args);
    }

    /** Posts a body written with single quotes for JSON's double ones. */
    JSONObject post(String body) throws Exception { return new JSONObject((String) call("request", "POST", body.replace('\'', '"'))); }

    String error(String body) throws Exception { return post(body).optString("error"); }

    JSONObject data() throws Exception { return new JSONObject((String) call("request", "GET", "")).getJSONObject("data"); }
}
