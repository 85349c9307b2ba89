/*
 * Prints batches through the bridge's printBatch and checks what the shadow print manager kept:
 * the page count, whether the job finished, and the printed text file.
 */
package com.obvilia.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvilia.rewards.host.ShadowPrintManager;

import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    @Test public void printPutsTwelveLabelsToAPage() throws Exception {
        Launch app = new Launch();
        app.post("{'action':'bootstrap'}");
        app.call("printBatch", "android-sample");
        assertEquals(1, ShadowPrintManager.pages);
        assertTrue(ShadowPrintManager.finished);
        String text = Files.readString(ShadowPrintManager.output.toPath());
        assertTrue(text.contains("OBVILIA REWARDS\nDEMO ONLY\nINR 5.00 cashback\n"));
        JSONArray pipes = app.data().getJSONArray("pipes");
        // Every bootstrap code, read back from the wallet data, must appear in the printed text.
        for (int i = 0; i < pipes.length(); i++) assertTrue(text.contains(pipes.getJSONObject(i).getString("code")));

        String batch = app.post("{'action':'batch','name':'Large','quantity':25,'rewardPaise':700}").getJSONObject("data").getJSONArray("batches").getJSONObject(0).getString("id");
        app.call("printBatch", batch);
        assertEquals(3, ShadowPrintManager.pages);
        text = Files.readString(ShadowPrintManager.output.toPath());
        // 25 labels take three pages, so a page 3 header appears and no page 4.
        assertTrue(text.contains("page 3\n") && !text.contains("page 4"));
        // Splitting on the reward line yields one more piece than there are labels, hence the
        // minus one.
        assertEquals(25, text.split("INR 7.00 cashback").length - 1);

        ShadowPrintManager.reset();
        // An unknown batch leaves pages at -1 after reset and shows no toast.
        app.call("printBatch", "no-such-batch");
        assertEquals(-1, ShadowPrintManager.pages);
        assertNull(ShadowToast.getLatestToast());
    }
}
