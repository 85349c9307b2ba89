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
    private static final String UPI = "{'method':'upi','name':'Asha Rao','mobile':'9876543210','upiId':'Asha@okbank'}";
    private static final String BANK = "{'method':'bank','name':'Ravi Kumar','mobile':'8123456789','bankAccount':'12345678','ifsc':'sbin0001234'}";

    private static String payout(String id, int amount, String recipient) {
        return "{'action':'payout','amountPaise':" + amount + ",'requestId':'" + id + "','recipient':" + recipient + "}";
    }

    /** The first code of the newest batch that is in the given state and still unclaimed. */
    private static String code(JSONObject data, String state) throws Exception {
        JSONArray pipes = data.getJSONArray("pipes");
        for (int i = 0; i < pipes.length(); i++) {
            JSONObject pipe = pipes.getJSONObject(i);
            if (pipe.getString("state").equals(state) && pipe.getInt("claimed") == 0) return pipe.getString("code");
        }
        throw new AssertionError("no " + state + " code");
    }

    /** A wallet with two claimed codes of 50 rupees each: 10000 paise to pay out. */
    private static Launch funded() throws Exception {
        Launch app = new Launch();
        app.post("{'action':'batch','name':'Big','quantity':2,'rewardPaise':5000}");
        app.post("{'action':'activate','batchId':'" + app.data().getJSONArray("batches").getJSONObject(0).getString("id") + "'}");
        app.post("{'action':'claim','code':'" + code(app.data(), "active") + "'}");
        app.post("{'action':'claim','code':'" + code(app.data(), "active") + "'}");
        return app;
    }

    @Test public void walletShowsAndBootstrapAddsTheSamplesOnce() throws Exception {
        Launch app = new Launch();
        JSONObject empty = app.data();
        assertEquals(0, empty.getInt("balance"));
        assertEquals(0, empty.getJSONArray("pipes").length());
        app.post("{'action':'bootstrap'}");
        JSONObject data = app.post("{'action':'bootstrap'}").getJSONObject("data");
        assertEquals(10, data.getJSONArray("pipes").length());
        assertEquals(1, data.getJSONArray("batches").length());
        assertEquals("active", data.getJSONArray("batches").getJSONObject(0).getString("state"));
        assertEquals("INVALID_INPUT", app.post("{'action':'bootstrap','extra':1}").getString("error"));
    }

    @Test public void newBatchIsADraftUntilActivated() throws Exception {
        Launch app = new Launch();
        JSONObject batch = app.post("{'action':'batch','name':' Spring ','quantity':5,'rewardPaise':700}").getJSONObject("data").getJSONArray("batches").getJSONObject(0);
        assertEquals("Spring", batch.getString("name"));
        assertEquals("draft", batch.getString("state"));
        assertEquals(5, batch.getInt("count"));
        assertEquals("INVALID_INPUT", app.post("{'action':'batch','name':' ','quantity':5,'rewardPaise':700}").getString("error"));
        assertEquals("INVALID_INPUT", app.post("{'action':'batch','name':'None','quantity':0,'rewardPaise':700}").getString("error"));

        String activate = "{'action':'activate','batchId':'" + batch.getString("id") + "'}";
        assertEquals("active", app.post(activate).getJSONObject("data").getJSONArray("batches").getJSONObject(0).getString("state"));
        assertEquals("INVALID_BATCH", app.post(activate).getString("error"));
        assertEquals("INVALID_BATCH", app.post("{'action':'activate','batchId':'unknown'}").getString("error"));

        for (int i = 0; i < 9; i++) app.post("{'action':'batch','name':'Bulk','quantity':100,'rewardPaise':100}");
        assertEquals("DEMO_LIMIT", app.post("{'action':'batch','name':'Bulk','quantity':96,'rewardPaise':100}").getString("error"));
        assertEquals(1000, app.post("{'action':'batch','name':'Bulk','quantity':95,'rewardPaise':100}").getJSONObject("data").getJSONArray("pipes").length());
    }

    @Test public void claimCreditsTypedAndPrefixedCodesOnce() throws Exception {
        Launch app = new Launch();
        app.post("{'action':'bootstrap'}");
        String first = code(app.data(), "active");
        assertEquals(500, app.post("{'action':'claim','code':'" + first + "'}").getInt("rewardPaise"));
        JSONObject second = app.post("{'action':'claim','code':' obvilia:" + code(app.data(), "active").toLowerCase() + "'}");
        assertEquals(500, second.getInt("rewardPaise"));
        assertEquals(1000, second.getJSONObject("data").getInt("balance"));
        assertEquals(2, second.getJSONObject("data").getJSONArray("claims").length());

        assertEquals("ALREADY_CLAIMED", app.post("{'action':'claim','code':'OBVILIA:" + first + "'}").getString("error"));
        app.post("{'action':'batch','name':'Draft','quantity':1,'rewardPaise':700}");
        assertEquals("NOT_ACTIVE", app.post("{'action':'claim','code':'" + code(app.data(), "draft") + "'}").getString("error"));
        assertEquals("INVALID_CODE", app.post("{'action':'claim','code':'SX-1234'}").getString("error"));
        assertEquals("INVALID_CODE", app.post("{'action':'claim','code':'SX-" + "0".repeat(32) + "'}").getString("error"));
    }

    @Test public void payoutReservesItsAmountAndReplaysByRequestId() throws Exception {
        Launch app = funded();
        String upi = UUID.randomUUID().toString();
        JSONObject data = app.post(payout(upi, 5000, UPI)).getJSONObject("data");
        assertEquals(5000, data.getInt("reserved"));
        assertEquals(5000, data.getInt("balance"));
        assertEquals("asha@okbank", data.getJSONArray("payouts").getJSONObject(0).getString("upi_id"));
        assertEquals(1, app.post(payout(upi, 5000, UPI)).getJSONObject("data").getJSONArray("payouts").length());
        assertEquals("REQUEST_CHANGED", app.post(payout(upi, 6000, UPI)).getString("error"));

        assertEquals("INSUFFICIENT_BALANCE", app.post(payout(UUID.randomUUID().toString(), 6000, BANK)).getString("error"));
        assertEquals("INVALID_INPUT", app.post(payout(UUID.randomUUID().toString(), 5000, BANK.replace(",'ifsc':'sbin0001234'", ""))).getString("error"));
        assertEquals("INVALID_INPUT", app.post(payout(UUID.randomUUID().toString(), 5000, UPI.replace("}", ",'ifsc':'SBIN0001234'}"))).getString("error"));
        JSONObject bank = app.post(payout(UUID.randomUUID().toString(), 5000, BANK)).getJSONObject("data");
        assertEquals("SBIN0001234", bank.getJSONArray("payouts").getJSONObject(0).getString("ifsc"));
        assertEquals(0, bank.getInt("balance"));
    }

    @Test public void payoutIsApprovedThenPaidOrRejected() throws Exception {
        Launch app = funded();
        String first = UUID.randomUUID().toString(), second = UUID.randomUUID().toString();
        app.post(payout(first, 5000, UPI));
        app.post(payout(second, 5000, BANK));
        String paid = "{'action':'markPaid','requestId':'" + first + "','paymentConfirmed':true,'paymentReference':'utr-12345'}";
        assertEquals("INVALID_PAYOUT_STATE", app.post(paid).getString("error"));
        assertEquals("INVALID_INPUT", app.post("{'action':'approvePayout','requestId':'" + first + "','recipientConfirmed':'true'}").getString("error"));
        app.post("{'action':'approvePayout','requestId':'" + first + "','recipientConfirmed':true}");
        JSONObject done = app.post(paid).getJSONObject("data");
        assertEquals("UTR-12345", done.getJSONArray("payouts").getJSONObject(1).getString("payment_reference"));
        assertEquals(5000, done.getInt("paid"));
        assertEquals(5000, app.post(paid).getJSONObject("data").getInt("paid"));
        assertEquals("INVALID_PAYOUT_STATE", app.post("{'action':'rejectPayout','requestId':'" + first + "','reason':'Wrong person'}").getString("error"));

        app.post("{'action':'approvePayout','requestId':'" + second + "','recipientConfirmed':true}");
        assertEquals("REFERENCE_USED", app.post(paid.replace(first, second)).getString("error"));
        assertEquals("INVALID_PAYOUT_STATE", app.post("{'action':'rejectPayout','requestId':'" + second + "','reason':'Wrong person'}").getString("error"));
    }

    @Test public void rejectReturnsThePendingAmount() throws Exception {
        Launch app = funded();
        String id = UUID.randomUUID().toString();
        app.post(payout(id, 7000, UPI));
        JSONObject data = app.post("{'action':'rejectPayout','requestId':'" + id + "','reason':'Wrong person'}").getJSONObject("data");
        assertEquals("rejected", data.getJSONArray("payouts").getJSONObject(0).getString("state"));
        assertEquals(10000, data.getInt("balance"));
        assertEquals("INVALID_PAYOUT_STATE", app.post("{'action':'approvePayout','requestId':'" + id + "','recipientConfirmed':true}").getString("error"));
    }

    @Test public void versionOneDatabaseIsUpgraded() throws Exception {
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("obvilia-demo.db"), null)) {
            db.execSQL("CREATE TABLE reward_batches(id TEXT PRIMARY KEY,owner_id TEXT,name TEXT,state TEXT,reward_paise INTEGER,created_at TEXT)");
            db.execSQL("CREATE TABLE reward_pipes(code TEXT PRIMARY KEY,batch_id TEXT REFERENCES reward_batches(id))");
            db.execSQL("CREATE TABLE reward_claims(id TEXT PRIMARY KEY,owner_id TEXT,code TEXT UNIQUE REFERENCES reward_pipes(code),reward_paise INTEGER,created_at TEXT)");
            db.execSQL("CREATE TABLE reward_payout_requests(id TEXT PRIMARY KEY,owner_id TEXT,amount_paise INTEGER,state TEXT,created_at TEXT)");
            db.execSQL("INSERT INTO reward_batches VALUES('old','android-demo','Old','active',10000,'2026-01-01T00:00:00Z')");
            db.execSQL("INSERT INTO reward_pipes VALUES('SX-" + "A".repeat(32) + "','old')");
            db.execSQL("INSERT INTO reward_claims VALUES('c1','android-demo','SX-" + "A".repeat(32) + "',10000,'2026-01-02T00:00:00Z')");
            db.execSQL("INSERT INTO reward_payout_requests VALUES('8d1f4e0a-3f1b-4c2e-9a57-1b2c3d4e5f60','android-demo',6000,'demo_requested','2026-01-03T00:00:00Z')");
            db.setVersion(1);
        }
        Launch app = new Launch();
        JSONObject data = app.data();
        assertEquals("", data.getJSONArray("payouts").getJSONObject(0).getString("recipient_name"));
        assertEquals(6000, data.getInt("reserved"));
        assertEquals(4000, data.getInt("balance"));
        String id = "'requestId':'8d1f4e0a-3f1b-4c2e-9a57-1b2c3d4e5f60'";
        assertEquals("MISSING_RECIPIENT", app.post("{'action':'approvePayout'," + id + ",'recipientConfirmed':true}").getString("error"));
        assertEquals(10000, app.post("{'action':'rejectPayout'," + id + ",'reason':'No recipient'}").getJSONObject("data").getInt("balance"));
    }
}
