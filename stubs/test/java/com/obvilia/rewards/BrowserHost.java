// Stand-in for the WebView's renderer, which Robolectric lacks: the README's start command runs the real
// MainActivity in Robolectric and lets a person use its page from a browser on this machine. Assets come
// through the activity's own WebViewClient, the page's ObviliaAndroid calls reach the bridge the activity
// registered, the scripts the activity evaluates are relayed to the page, and the page plays the camera.
package com.obvilia.rewards;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.obvilia.rewards.host.ShadowPrintManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowserHost.RelayedWebView.class)
public class BrowserHost {
    /** Injected into index.html: ObviliaAndroid over synchronous requests, the camera, and the relay. */
    private static final String PAGE = "(()=>{const call=(m,a)=>{const x=new XMLHttpRequest();x.open('POST','/bridge/'+m,false);x.send(JSON.stringify(a));return JSON.parse(x.responseText)};"
            + "window.ObviliaAndroid={request:(m,j)=>call('request',[m,j]),approvedPayouts:()=>call('approvedPayouts',[]),sharePayouts:c=>call('sharePayouts',[c]),printBatch:b=>call('printBatch',[b]),"
            + "scanCode:()=>{call('scanCode',[]);setTimeout(()=>{const t=prompt('Scanned text (Cancel: no code)');fetch('/scan',{method:'POST',body:t===null?'':'='+t})})}};"
            + "const poll=()=>fetch('/scripts').then(r=>r.json()).then(l=>l.forEach(s=>{let v=null;try{v=(0,eval)(s.script)}catch(e){console.error(e)}"
            + "fetch('/result/'+s.id,{method:'POST',body:JSON.stringify(v===undefined?null:v)})})).catch(()=>{}).finally(()=>setTimeout(poll,250));poll()})()";
    private static final List<JSONObject> scripts = new ArrayList<>();
    private static final Map<Integer, ValueCallback<String>> callbacks = new ConcurrentHashMap<>();
    private static int ids;

    /** Queues each script the activity evaluates for the page, with its callback. */
    @Implements(WebView.class)
    public static class RelayedWebView extends ShadowWebView {
        /**
         * Unlike a real WebView, nothing runs the script here: it is queued for the browser page,
         * and the callback fires only if the page later posts a result for its id.
         */
        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            synchronized (scripts) {
                int id = ++ids;
                if (callback != null) callbacks.put(id, callback);
                scripts.add(new JSONObject(Map.of("id", id, "script", script)));
            }
        }
    }

    @Test public void serve() throws Exception {
        Launch app = new Launch();
        int port = Integer.getInteger("port", 8080);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath(), body = new String(exchange.getRequestBody().readAllBytes(), UTF_8), type = "application/json";
            byte[] out = new byte[0];
            int status = 200;
            try {
                if (path.startsWith("/assets/")) {
                    WebResourceResponse response = shadowOf(app.web).getWebViewClient().shouldInterceptRequest(app.web, Launch.request("https://appassets.androidplatform.net" + path));
                    status = response == null ? 404 : response.getStatusCode();
                    type = response == null ? "text/plain" : response.getMimeType();
                    if (response != null && response.getData() != null) out = response.getData().readAllBytes();
                    if (path.equals("/assets/index.html")) out = new String(out, UTF_8).replaceFirst("<head>", "<head><script>" + PAGE + "</script>").getBytes(UTF_8);
                } else if (path.startsWith("/bridge/")) {
                    JSONArray args = new JSONArray(body);
                    String[] values = new String[args.length()];
                    for (int i = 0; i < values.length; i++) values[i] = args.getString(i);
                    // Any public method taking only strings is reachable this way, while a real
                    // WebView exposes only methods annotated with JavascriptInterface.
                    Object result = app.call(path.substring(8), values);
                    out = (result == null ? "null" : JSONObject.quote((String) result)).getBytes(UTF_8);
                } else if (path.equals("/scripts")) {
                    synchronized (scripts) { out = new JSONArray(scripts).toString().getBytes(UTF_8); scripts.clear(); }
                } else if (path.startsWith("/result/")) {
                    ValueCallback<String> callback = callbacks.remove(Integer.valueOf(path.substring(8)));
                    if (callback != null) app.activity.runOnUiThread(() -> callback.onReceiveValue(body));
                } else if (path.equals("/scan")) {
                    app.activity.runOnUiThread(() -> {
                        Task<Barcode> scan = GmsBarcodeScanner.pending();
                        if (scan != null && body.isEmpty()) scan.cancel(); else if (scan != null) scan.setResult(new Barcode(body.substring(1)));
                    });
                } else if (path.equals("/back")) {
                    app.activity.runOnUiThread(app.activity::onBackPressed);
                } else status = 404;
            } catch (Exception error) {
                error.printStackTrace();
                status = 500;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        System.out.println("MainActivity runs: open http://127.0.0.1:" + port + "/assets/index.html; system back: curl -X POST http://127.0.0.1:" + port + "/back");
        Toast toast = null;
        File printed = null;
        while (!app.activity.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app.activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("Started " + started + " " + started.getExtras());
                Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
                Uri stream = send == null ? null : send.getParcelableExtra(Intent.EXTRA_STREAM);
                if (stream != null) {
                    try (InputStream in = app.activity.getContentResolver().openInputStream(stream)) { System.out.println(stream + " reads:\n" + new String(in.readAllBytes(), UTF_8)); }
                }
            }
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (ShadowPrintManager.output != printed) {
                printed = ShadowPrintManager.output;
                System.out.println("Printed " + ShadowPrintManager.pages + " page(s): " + (ShadowPrintManager.finished ? printed + "\n" + Files.readString(printed.toPath()) : "failed"));
            }
            Thread.sleep(50);
        }
        System.out.println("MainActivity finished; the host stops.");
        server.stop(0);
    }
}
