/*
 * Covers the bridge's hand-offs to other apps. sharePayouts must start an activity whose wrapped
 * send intent carries the CSV as a readable content URI giving back the same bytes, and must
 * refuse an oversized CSV with a toast. scanCode must reuse a scan already waiting and pass a read
 * code to the page as an obvilia-scan event with its text JSON-escaped. It must fire
 * obvilia-scan-error for a null code, a cancel or a failure.
 */
package com.obvilia.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ShareAndScanTest {
    @Test public void exportSharesTheCsvAsAContentUriTheChosenAppCanRead() throws Exception {
        Launch app = new Launch();
        // CRLF line ends, a quoted comma and non-ASCII characters show the bytes return unchanged
        // as UTF-8.
        String csv = "id,amount,name\r\n1,50.00,\"Zoë, ₹\"\r\n";
        app.call("sharePayouts", csv);
        // Runs whatever the bridge posted to the main looper before the started activity is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.obvilia.rewards.payouts/payouts/Obvilia_Approved_Payouts_DEMO.csv", uri.toString());
        try (InputStream in = app.activity.getContentResolver().openInputStream(uri)) {
            assertEquals(csv, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // A CSV of 2,000,001 characters starts nothing and shows the failure toast instead.
        app.call("sharePayouts", "x".repeat(2_000_001));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertEquals("Unable to export demo payouts", ShadowToast.getTextOfLatestToast());
    }

    @Test public void scanHandsTheReadCodeToThePageOrSaysItFailed() throws Exception {
        Launch app = new Launch();
        ShadowWebView web = shadowOf(app.web);
        app.call("scanCode");
        Task<Barcode> scan = GmsBarcodeScanner.pending();
        app.call("scanCode");
        // A second scanCode while one waits starts no new scan.
        assertSame(scan, GmsBarcodeScanner.pending());
        scan.setResult(new Barcode("OBVILIA:SX-\"1\""));
        assertEquals("window.dispatchEvent(new CustomEvent('obvilia-scan',{detail:\"OBVILIA:SX-\\\"1\\\"\"}));", web.getLastEvaluatedJavascript());

        List<Consumer<Task<Barcode>>> outcomes = List.of(t -> t.setResult(new Barcode(null)), Task::cancel, t -> t.setException(new Exception("camera")));
        for (Consumer<Task<Barcode>> outcome : outcomes) {
            // Clears the last evaluated script so each check sees the newly dispatched error
            // event.
            app.web.evaluateJavascript("", null);
            app.call("scanCode");
            assertNotSame(scan, GmsBarcodeScanner.pending());
            scan = GmsBarcodeScanner.pending();
            outcome.accept(scan);
            assertEquals("window.dispatchEvent(new Event('obvilia-scan-error'));", web.getLastEvaluatedJavascript());
        }
    }
}
