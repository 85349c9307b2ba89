package com.obvilia.rewards;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** MainActivity started as Android starts it, and calls on the bridge it registers as ObviliaAndroid. */
final class Launch {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

    Object call(String method, String... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("ObviliaAndroid");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method target = bridge.getClass().getMethod(method, types);
        target.setAccessible(true);
        return target.invoke(bridge, (Object[]) args);
    }

    /** Posts a body written with single quotes for JSON's double ones. */
    JSONObject post(String body) throws Exception { return new JSONObject((String) call("request", "POST", body.replace('\'', '"'))); }

    String error(String body) throws Exception { return post(body).optString("error"); }

    JSONObject data() throws Exception { return new JSONObject((String) call("request", "GET", "")).getJSONObject("data"); }
}
