/*
 * Drives the wallet's request actions through the bridge and checks the JSON data each returns:
 * sample bootstrap, batch creation and activation, claims, and payouts from request through
 * approval to paid or rejected. funded gives a fresh activity with two 50-rupee codes claimed, and
 * code picks an unclaimed code by batch state from the current data. Amounts are in paise, so 5000
 * is 50 rupees. The last test writes a version-1 database by hand before the activity first opens
 * it.
 */
package com.obvilia.rewards;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    /**
     * Recipients written in the single-quoted form that Launch.post turns into JSON.
     */
    private static final String UPI = "{'method':'upi','name':'Asha Rao','mobile':'9876543210','upiId':'Asha@okbank'}";
    private static final String BANK = "{'method':'bank','name':'Ravi Kumar','mobile':'8123456789','bankAccount':'12345678','ifsc':'sbin0001234'}";

    /**
     * The requestId is what lets a repeated request be replayed rather than counted as a second
     * payout.
     */
    private static String payout(String id, int amount, String recipient) {
        return "{'action':'payout','amountPaise':" + amount + ",'requestId':'" + id + "','recipient':" + recipient + "}";
    }

    private static String act(String action, String id, String rest) { return "{'action':'" + action + "','requestId':'" + id + "'," + rest + "}"; }

    /** An unclaimed code of a batch in the given state. */
    private static String code(Launch app, String state) throws Exception {
        // Returns the first match in the order pipes are listed, so calling again after a claim
        // moves on to the next unclaimed code; throws when none is left.
        JSONArray pipes = app.data().getJSONArray("pipes");
        for (int i = 0; i < pipes.length(); i++) {
            JSONObject pipe = pipes.getJSONObject(i);
            if (pipe.getString("state").equals(state) && pipe.getInt("claimed") == 0) return pipe.getString("code");
        }
        throw new AssertionError("no " + state + " code");
    }

    /** A wallet with two claimed codes of 50 rupees each. */
    private static Launch funded() throws Exception {
        Launch app = new Launch();
        // Relies on the new batch being first in batches.
        String batch = app.post("{'action':'batch','name':'Big','quantity':2,'rewardPaise':5000}").getJSONObject("data").getJSONArray("batches").getJSONObject(0).getString("id");
        app.post("{'action':'activate','batchId':'" + batch + "'}");
        // Each claim credits 5000 paise, so the wallet ends at 10000.
        for (int i = 0; i < 2; i++) app.post("{'action':'claim','code':'" + code(app, "active") + "'}");
        return app;
    }

    @Test public void bootstrapAddsTheSamplesOnce() throws Exception {
        Launch app = new Launch();
        assertEquals(0, app.data().getJSONArray("pipes").length());
        app.post("{'action':'bootstrap'}");
        // A second bootstrap adds nothing: the count stays at ten codes.
        JSONObject data = app.post("{'action':'bootstrap'}").getJSONObject("data");
        assertEquals(10, data.getJSONArray("pipes").length());
        assertEquals("active", data.getJSONArray("batches").getJSONObject(0).getString("state"));
    }

    @Test public void newBatchIsADraftUntilActivated() throws Exception {
        Launch app = new Launch();
        JSONObject batch = app.post("{'action':'batch','name':'Spring','quantity':5,'rewardPaise':700}").getJSONObject("data").getJSONArray("batches").getJSONObject(0);
        assertEquals("draft", batch.getString("state"));
        assertEquals("INVALID_INPUT", app.error("{'action':'batch','name':' ','quantity':5,'rewardPaise':700}"));
        assertEquals("INVALID_INPUT", app.error("{'action':'batch','name':'None','quantity':0,'rewardPaise':700}"));

        String activate = "{'action':'activate','batchId':'" + batch.getString("id") + "'}";
        assertEquals("active", app.post(activate).getJSONObject("data").getJSONArray("batches").getJSONObject(0).getString("state"));
        // A batch that is already active is refused like an unknown id.
        assertEquals("INVALID_BATCH", app.error(activate));
        assertEquals("INVALID_BATCH", app.error("{'action':'activate','batchId':'unknown'}"));

        // Nine batches of 100 plus the five above make 905 codes, so 96 more would reach 1001 and
        // get DEMO_LIMIT.
        for (int i = 0; i < 9; i++) app.post("{'action':'batch','name':'Bulk','quantity':100,'rewardPaise':100}");
        assertEquals("DEMO_LIMIT", app.error("{'action':'batch','name':'Bulk','quantity':96,'rewardPaise':100}"));
    }

    @Test public void claimCreditsTypedAndPrefixedCodesOnce() throws Exception {
        Launch app = new Launch();
        app.post("{'action':'bootstrap'}");
        String first = code(app, "active");
        assertEquals(500, app.post("{'action':'claim','code':'" + first + "'}").getInt("rewardPaise"));
        // Prefix and case do not matter: a lower-cased code behind a lower-case prefix is credited
        // too, taking the balance to 1000.
        JSONObject second = app.post("{'action':'claim','code':'obvilia:" + code(app, "active").toLowerCase() + "'}");
        assertEquals(500, second.getInt("rewardPaise"));
        assertEquals(1000, second.getJSONObject("data").getInt("balance"));

        assertEquals("ALREADY_CLAIMED", app.error("{'action':'claim','code':'OBVILIA:" + first + "'}"));
        app.post("{'action':'batch','name':'Draft','quantity':1,'rewardPaise':700}");
        assertEquals("NOT_ACTIVE", app.error("{'action':'claim','code':'" + code(app, "draft") + "'}"));
        assertEquals("INVALID_CODE", app.error("{'action':'claim','code':'SX-1234'}"));
    }

    @Test public void payoutReservesItsAmountAndReplaysByRequestId() throws Exception {
        Launch app = funded();
        String id = UUID.randomUUID().toString();
        // From 10000 claimed, this request moves 5000 to reserved and 5000 stays spendable.
        JSONObject data = app.post(payout(id, 5000, UPI)).getJSONObject("data");
        assertEquals(5000, data.getInt("reserved"));
        assertEquals(5000, data.getInt("balance"));
        // The same id with the same body returns the existing payout instead of adding one.
        assertEquals(1, app.post(payout(id, 5000, UPI)).getJSONObject("data").getJSONArray("payouts").length());
        assertEquals("REQUEST_CHANGED", app.error(payout(id, 6000, UPI)));
        // 6000 exceeds the 5000 still free, whatever the method.
        assertEquals("INSUFFICIENT_BALANCE", app.error(payout(UUID.randomUUID().toString(), 6000, BANK)));
        // A bank recipient with no IFSC and a UPI recipient with an IFSC are both invalid.
        assertEquals("INVALID_INPUT", app.error(payout(UUID.randomUUID().toString(), 5000, BANK.replace(",'ifsc':'sbin0001234'", ""))));
        assertEquals("INVALID_INPUT", app.error(payout(UUID.randomUUID().toString(), 5000, UPI.replace("}", ",'ifsc':'x'}"))));
        assertEquals(0, app.post(payout(UUID.randomUUID().toString(), 5000, BANK)).getJSONObject("data").getInt("balance"));
    }

    @Test public void payoutIsApprovedThenPaidOrRejected() throws Exception {
        Launch app = funded();
        String first = UUID.randomUUID().toString(), second = UUID.randomUUID().toString(), third = UUID.randomUUID().toString();
        app.post(payout(first, 5000, UPI));
        String paid = "'paymentConfirmed':true,'paymentReference':'utr-12345'";
        assertEquals("INVALID_PAYOUT_STATE", app.error(act("markPaid", first, paid)));
        // recipientConfirmed must be the boolean true; the string 'true' is rejected.
        assertEquals("INVALID_INPUT", app.error(act("approvePayout", first, "'recipientConfirmed':'true'")));
        app.post(act("approvePayout", first, "'recipientConfirmed':true"));
        // The reference is stored upper-cased: utr-12345 reads back as UTR-12345.
        assertEquals("UTR-12345", app.post(act("markPaid", first, paid)).getJSONObject("data").getJSONArray("payouts").getJSONObject(0).getString("payment_reference"));
        // Repeating markPaid with the same id and reference still gives a paid total of 5000, not
        // 10000.
        assertEquals(5000, app.post(act("markPaid", first, paid)).getJSONObject("data").getInt("paid"));

        app.post(payout(second, 5000, BANK));
        // Trace: 10000 claimed, 5000 paid and 5000 reserved for this request leave 0; rejecting
        // frees the reservation, giving 5000.
        assertEquals(5000, app.post(act("rejectPayout", second, "'reason':'Wrong person'")).getJSONObject("data").getInt("balance"));
        app.post(payout(third, 5000, BANK));
        app.post(act("approvePayout", third, "'recipientConfirmed':true"));
        // UTR-12345 already belongs to the first payout, so it can't be used for another.
        assertEquals("REFERENCE_USED", app.error(act("markPaid", third, paid)));
        assertEquals("INVALID_PAYOUT_STATE", app.error(act("rejectPayout", third, "'reason':'Wrong person'")));
    }

    @Test public void versionOneDatabaseIsUpgraded() throws Exception {
        // A code in the SX- form with 32 letters, and a fixed payout id that later actions name.
        String code = "'SX-" + "A".repeat(32) + "'", id = "8d1f4e0a-3f1b-4c2e-9a57-1b2c3d4e5f60";
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("obvilia-demo.db"), null)) {
            db.execSQL("CREATE TABLE reward_batches(id TEXT PRIMARY KEY,owner_id TEXT,name TEXT,state TEXT,reward_paise INTEGER,created_at TEXT)");
            db.execSQL("CREATE TABLE reward_pipes(code TEXT PRIMARY KEY,batch_id TEXT REFERENCES reward_batches(id))");
            db.execSQL("CREATE TABLE reward_claims(id TEXT PRIMARY KEY,owner_id TEXT,code TEXT UNIQUE REFERENCES reward_pipes(code),reward_paise INTEGER,created_at TEXT)");
            db.execSQL("CREATE TABLE reward_payout_requests(id TEXT PRIMARY KEY,owner_id TEXT,amount_paise INTEGER,state TEXT,created_at TEXT)");
            db.execSQL("INSERT INTO reward_batches VALUES('old','android-demo','Old','active',10000,'2026-01-01')");
            db.execSQL("INSERT INTO reward_pipes VALUES(" + code + ",'old')");
            db.execSQL("INSERT INTO reward_claims VALUES('c1','android-demo'," + code + ",10000,'2026-01-02')");
            db.execSQL("INSERT INTO reward_payout_requests VALUES('" + id + "','android-demo',6000,'demo_requested','2026-01-03')");
            // The test expects the activity to upgrade any database stored at version 1.
            db.setVersion(1);
        }
        Launch app = new Launch();
        JSONObject data = app.data();
        assertEquals("", data.getJSONArray("payouts").getJSONObject(0).getString("recipient_name"));
        // One 10000 claim less the 6000 requested payout leaves 4000.
        assertEquals(4000, data.getInt("balance"));
        // Without a recipient the payout can't be approved, but rejecting it still returns the
        // 6000, giving 10000.
        assertEquals("MISSING_RECIPIENT", app.error(act("approvePayout", id, "'recipientConfirmed':true")));
        assertEquals(10000, app.post(act("rejectPayout", id, "'reason':'No recipient'")).getJSONObject("data").getInt("balance"));
    }
}
