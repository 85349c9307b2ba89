/*
 * Hosts a web UI served from bundled assets inside a WebView and exposes a JavaScript bridge that
 * passes data requests to a DemoStore and runs native features: CSV export through a share sheet,
 * QR scanning and label printing. Results of asynchronous native work go back to the page as
 * window events injected with evaluateJavascript. Back presses first ask the page whether a dialog
 * is open. Printing goes from printBatch through store.printable into LabelsAdapter, which draws
 * A4 PDF pages of QR labels. The store is created in onCreate and closed in onDestroy after the
 * WebView is destroyed.
 */
package com.obvilia.rewards;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;
import androidx.webkit.WebViewAssetLoader;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {
    /**
     * Base URL the page is loaded from; the request filters below compare the same host as a
     * literal string.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    private WebView web;
    private DemoStore store;
    /**
     * Blocks a second scan while one is pending; each outcome listener resets it.
     */
    private boolean scanning = false;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        store = new DemoStore(this);
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(244, 246, 250));
        web.setOnApplyWindowInsetsListener((v, insets) -> {
            // Pads the view by the system window insets so content stays clear of the system bars,
            // and returns the insets unconsumed.
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(web);
        // JavaScript is required for the bridge, and DOM storage for page state; file and content
        // access stay off because pages come only through the asset loader.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.getSettings().setSupportMultipleWindows(false);

        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        // Only bundled assets over the local https origin are served; everything else is blocked.
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                // Only https requests for the asset host reach the loader; any other request gets
                // an empty 403 response instead of going to the network.
                if ("appassets.androidplatform.net".equals(u.getHost()) && "https".equals(u.getScheme())) return loader.shouldInterceptRequest(u);
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", null, new java.io.ByteArrayInputStream(new byte[0]));
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                // Returning true cancels the navigation, so links to other hosts or to plain http
                // are dropped, while same-origin navigation proceeds inside the WebView.
                return !"appassets.androidplatform.net".equals(u.getHost()) || !"https".equals(u.getScheme());
            }
        });
        // Bridge methods run on a WebView thread rather than the UI thread, which is why the
        // methods that touch views or start activities post their work with runOnUiThread.
        web.addJavascriptInterface(new Bridge(), "ObviliaAndroid");
        web.loadUrl(ORIGIN + "/assets/index.html");

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { handleBack(); }
        });
    }

    /**
     * Plain event with no detail, sent for a null value, a cancel or a failure.
     */
    private void scanError() { web.evaluateJavascript("window.dispatchEvent(new Event('obvilia-scan-error'));", null); }

    // Closes an open page dialog first; otherwise navigates back or finishes.
    private void handleBack() {
        // The script returns a boolean, which evaluateJavascript hands back JSON-encoded, so an
        // open dialog arrives as the string "true"; in that case an Escape keydown is sent so the
        // page can close the dialog itself.
        web.evaluateJavascript("(()=>{const open=!!document.querySelector('[role=\"dialog\"]');if(open)document.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',bubbles:true}));return open;})()", value -> {
            if ("true".equals(value)) return;
            if (web.canGoBack()) web.goBack(); else finish();
        });
    }

    /**
     * Removes the bridge and destroys the WebView before the store is closed.
     */
    @Override public void onDestroy() { web.removeJavascriptInterface("ObviliaAndroid"); web.destroy(); store.close(); super.onDestroy(); }

    private final class Bridge {
        /**
         * Passes the method name and JSON text to the store and returns its string to the page
         * synchronously.
         */
        @JavascriptInterface public String request(String method, String json) { return store.request(method, json); }
        @JavascriptInterface public String approvedPayouts() { return store.approvedPayouts(); }
        @JavascriptInterface public void sharePayouts(String csv) {
            runOnUiThread(() -> {
                try {
                    // The cap counts UTF-16 characters, not encoded bytes.
                    if (csv.length() > 2_000_000) throw new IllegalArgumentException("Export too large");
                    File dir = new File(getCacheDir(), "payouts");
                    // A failure here, like any other in this block, only shows the toast below.
                    if (!dir.exists() && !dir.mkdirs()) throw new IOException("Export unavailable");
                    // Fixed file name, so each export overwrites the previous one.
                    File file = new File(dir, "Obvilia_Approved_Payouts_DEMO.csv");
                    try (FileOutputStream out = new FileOutputStream(file)) { out.write(csv.getBytes(StandardCharsets.UTF_8)); }
                    // getUriForFile throws if the file is not under a path configured for this
                    // authority, which also ends in the toast.
                    Uri uri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".payouts", file);
                    // The read grant lets the chosen app open the content URI.
                    Intent send = new Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(send, "Export demo payout sheet"));
                } catch (Exception ignored) {
                    Toast.makeText(MainActivity.this, "Unable to export demo payouts", Toast.LENGTH_LONG).show();
                }
            });
        }
        @JavascriptInterface public void scanCode() {
            runOnUiThread(() -> {
                if (scanning) return; scanning = true;
                GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_QR_CODE).enableAutoZoom().build();
                GmsBarcodeScanning.getClient(MainActivity.this, options).startScan()
                        .addOnSuccessListener(barcode -> {
                            scanning = false;
                            String raw = barcode.getRawValue();
                            if (raw == null) scanError();
                            else web.evaluateJavascript("window.dispatchEvent(new CustomEvent('obvilia-scan',{detail:" + JSONObject.quote(raw) + "}));", null);
                        })
                        .addOnCanceledListener(() -> {
                            scanning = false;
                            scanError();
                        })
                        .addOnFailureListener(error -> {
                            scanning = false;
                            scanError();
                        });
            });
        }
        @JavascriptInterface public void printBatch(String batchId) {
            runOnUiThread(() -> {
                try {
                    JSONArray labels = store.printable(batchId);
                    // An empty batch returns without a print dialog or a toast.
                    if (labels.length() == 0) return;
                    PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                    pm.print("Obvilia demo labels", new LabelsAdapter(labels), new PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4).setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build());
                } catch (Exception ignored) {
                    Toast.makeText(MainActivity.this, "Unable to prepare demo labels", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    // Lays out labels on A4 pages, 12 per page in a 3x4 grid.
    private static final class LabelsAdapter extends PrintDocumentAdapter {
        final JSONArray labels;
        LabelsAdapter(JSONArray labels) { this.labels = labels; }
        /**
         * Ceiling division by 12: 25 labels give (25+11)/12 = 3 pages, 0 labels give 0.
         */
        int pages() { return (labels.length() + 11) / 12; }
        @Override public void onLayout(PrintAttributes oldAttrs, PrintAttributes newAttrs, android.os.CancellationSignal cancel, LayoutResultCallback callback, Bundle meta) {
            if (cancel.isCanceled()) { callback.onLayoutCancelled(); return; }
            // Reports the layout as changed every time, so the framework asks for a fresh write
            // after each layout.
            callback.onLayoutFinished(new PrintDocumentInfo.Builder("Obvilia-demo-labels.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pages()).build(), true);
        }
        /**
         * Ranges are inclusive and zero-based; PageRange.ALL_PAGES ends at Integer.MAX_VALUE, so
         * it matches every page.
         */
        boolean selected(int page, PageRange[] ranges) { for (PageRange r : ranges) if (page >= r.getStart() && page <= r.getEnd()) return true; return false; }
        @Override public void onWrite(PageRange[] ranges, ParcelFileDescriptor fd, android.os.CancellationSignal cancel, WriteResultCallback callback) {
            PdfDocument doc = new PdfDocument();
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            try {
                for (int page = 0; page < pages(); page++) {
                    if (cancel.isCanceled()) { callback.onWriteCancelled(); return; }
                    if (!selected(page, ranges)) continue;
                    // 595 by 842 points is A4; PageInfo numbers pages from 1, so the zero-based
                    // index is shifted.
                    PdfDocument.Page sheet = doc.startPage(new PdfDocument.PageInfo.Builder(595, 842, page + 1).create());
                    Canvas c = sheet.getCanvas();
                    // Stops at 12 slots or at the end of the array, so the last page may be partly
                    // filled.
                    for (int slot = 0; slot < 12 && page * 12 + slot < labels.length(); slot++) {
                        JSONObject label = labels.getJSONObject(page * 12 + slot);
                        // Three columns 174 points apart and four rows 192 apart; slot 7 is column
                        // 1, row 2, giving x = 36 + 174 = 210 and y = 32 + 384 = 416.
                        float x = 36 + (slot % 3) * 174, y = 32 + (slot / 3) * 192;
                        // The 165 by 184 box leaves gaps of 9 and 8 points between neighbours; the
                        // last cell ends at x 549 and y 792, inside the page.
                        p.setColor(Color.LTGRAY); p.setStyle(Paint.Style.STROKE); c.drawRect(x, y, x + 165, y + 184, p);
                        p.setStyle(Paint.Style.FILL); p.setColor(Color.BLACK); p.setTextSize(11); p.setFakeBoldText(true);
                        c.drawText("OBVILIA REWARDS", x + 11, y + 17, p);
                        p.setFakeBoldText(false); p.setTextSize(8); c.drawText("DEMO ONLY", x + 11, y + 29, p);

                        String code = label.getString("code");
                        // getString throws if a label has no code, which fails the whole write.
                        BitMatrix matrix = new MultiFormatWriter().encode("OBVILIA:" + code, BarcodeFormat.QR_CODE, 340, 340);
                        Bitmap qr = Bitmap.createBitmap(340, 340, Bitmap.Config.ARGB_8888);
                        // Copies the matrix pixel by pixel, 115,600 setPixel calls per label.
                        for (int yy = 0; yy < 340; yy++) for (int xx = 0; xx < 340; xx++) qr.setPixel(xx, yy, matrix.get(xx, yy) ? Color.BLACK : Color.WHITE);
                        // Scales the 340-pixel bitmap into a 107-point square and recycles it
                        // right after drawing.
                        c.drawBitmap(qr, null, new RectF(x + 29, y + 32, x + 136, y + 139), p); qr.recycle();
                        // Converts paise to rupees: 12345 becomes "INR 123.45 cashback";
                        // Locale.ROOT keeps the decimal point regardless of device locale.
                        p.setTextSize(10); p.setFakeBoldText(true); c.drawText(String.format(Locale.ROOT, "INR %.2f cashback", label.getInt("reward_paise") / 100.0), x + 14, y + 151, p);
                        p.setFakeBoldText(false); p.setTextSize(6.6f); c.drawText(code, x + 7, y + 166, p);
                        p.setTextSize(7); c.drawText("One pipe. One claim.", x + 35, y + 178, p);
                    }
                    doc.finishPage(sheet);
                }
                // Only selected pages were added, so the ranges passed back match the pages
                // written.
                try (FileOutputStream output = new FileOutputStream(fd.getFileDescriptor())) { doc.writeTo(output); }
                callback.onWriteFinished(ranges);
            } catch (Exception error) { callback.onWriteFailed("Unable to print labels"); } finally { doc.close(); }
        }
    }
}
