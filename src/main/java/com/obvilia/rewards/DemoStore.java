/*
 * Serves as a local SQLite backend for one fixed owner, handling reward batches of printable codes
 * (pipes), claims of those codes, and payout requests. request takes an HTTP-like method and a
 * JSON payload, runs one action inside a transaction, and returns either a JSON snapshot of all
 * data or an httpStatus/error object. The balance is always derived, as earned claims minus
 * reserved and paid payouts, rather than stored. The schema comes from asset scripts when the
 * database is first created or upgraded. The public methods are synchronized on the instance, so
 * calls through one DemoStore run one at a time.
 */
package com.obvilia.rewards;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DemoStore extends SQLiteOpenHelper {
  private static final SecureRandom RANDOM = new SecureRandom();
  /**
   * Every row this class writes uses this owner id, and every read filters on it.
   */
  private static final String OWNER = "android-demo";
  private final Context context;

  public DemoStore(Context context) {
    // Version 2: an existing database at version 1 triggers onUpgrade when opened.
    super(context, "obvilia-demo.db", null, 2);
    this.context = context;
  }

  @Override
  public void onConfigure(SQLiteDatabase db) {
    // SQLite leaves foreign keys off by default; onConfigure runs on every open, before onCreate
    // or onUpgrade, so constraints are enforced for both.
    db.setForeignKeyConstraintsEnabled(true);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    try {
      // The whole asset is read into memory in 4096-byte blocks before any SQL runs.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream input = context.getAssets().open("schema.sql")) {
        byte[] block = new byte[4096];
        int count;
        while ((count = input.read(block)) != -1) {
          bytes.write(block, 0, count);
        }
      }
      // execSQL runs a single statement, so the script is cut at each semicolon after the
      // breakpoint markers are removed; blank fragments, such as the one after the last semicolon,
      // are skipped.
      for (String sql : bytes.toString("UTF-8").replace("--> statement-breakpoint", "").split(";")) {
        if (!sql.trim().isEmpty()) db.execSQL(sql);
      }
    } catch (Exception error) {
      // SQLiteOpenHelper runs onCreate inside a transaction, so throwing here rolls back any
      // statements already executed.
      throw new IllegalStateException("Unable to create demo database", error);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // A database created fresh at version 2 goes through onCreate only and never runs this script.
    if (oldVersion >= 2) return;
    try {
      try (InputStream input = context.getAssets().open("payouts-v2.sql")) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] block = new byte[4096];
        int count;
        while ((count = input.read(block)) != -1) bytes.write(block, 0, count);
        for (String sql : bytes.toString("UTF-8").replace("--> statement-breakpoint", "").split(";")) {
          if (!sql.trim().isEmpty()) db.execSQL(sql);
        }
      }
    } catch (Exception error) {
      throw new IllegalStateException("Unable to upgrade demo database", error);
    }
  }

  private String now() { return Instant.now().toString(); }
  private String id() { return UUID.randomUUID().toString(); }
  /**
   * 16 random bytes become 32 upper-case hex digits after SX-; a byte of -1 formats as FF, so the
   * code is always 35 characters long and matches the pattern that claim checks.
   */
  private String newCode() {
    byte[] bytes = new byte[16]; RANDOM.nextBytes(bytes);
    StringBuilder code = new StringBuilder("SX-");
    for (byte value : bytes) code.append(String.format(Locale.ROOT, "%02X", value));
    return code.toString();
  }

  private long scalar(SQLiteDatabase db, String sql, String... args) {
    // Returns the first column of the first row, or 0 when the query returns no rows.
    try (Cursor c = db.rawQuery(sql, args)) { return c.moveToFirst() ? c.getLong(0) : 0; }
  }
  private boolean exists(SQLiteDatabase db, String sql, String... args) {
    try (Cursor c = db.rawQuery(sql, args)) { return c.moveToFirst(); }
  }
  private long earned(SQLiteDatabase db) { return scalar(db, "SELECT COALESCE(SUM(reward_paise),0) FROM reward_claims WHERE owner_id=?", OWNER); }
  /**
   * Rejected payouts are counted in none of these sums, so rejecting a request returns its amount
   * to the balance.
   */
  private long reserved(SQLiteDatabase db) { return scalar(db, "SELECT COALESCE(SUM(amount_paise),0) FROM reward_payout_requests WHERE owner_id=? AND state IN ('demo_requested','requested','approved')", OWNER); }
  private long paid(SQLiteDatabase db) { return scalar(db, "SELECT COALESCE(SUM(amount_paise),0) FROM reward_payout_requests WHERE owner_id=? AND state='paid'", OWNER); }
  /**
   * Turns each row into an object keyed by column name: NULL becomes JSON null, integers become
   * longs, and every other type is read as a string.
   */
  private JSONArray query(SQLiteDatabase db, String sql, String... args) throws Exception {
    JSONArray result = new JSONArray();
    try (Cursor c = db.rawQuery(sql, args)) {
      while (c.moveToNext()) {
        JSONObject row = new JSONObject();
        for (int i = 0; i < c.getColumnCount(); i += 1) {
          if (c.isNull(i)) row.put(c.getColumnName(i), JSONObject.NULL);
          else if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER) row.put(c.getColumnName(i), c.getLong(i));
          else row.put(c.getColumnName(i), c.getString(i));
        }
        result.put(row);
      }
    }
    return result;
  }

  private JSONObject data(SQLiteDatabase db) throws Exception {
    // Example: earned 10000, reserved 3000 and paid 2000 give a balance of 5000 paise.
    long earned = earned(db), reserved = reserved(db), paid = paid(db);
    // claim refuses a second claim for the same code, so joining claims does not inflate the
    // COUNT(p.code) pipe count per batch.
    return new JSONObject().put("balance", earned - reserved - paid).put("earned", earned).put("reserved", reserved).put("paid", paid).put("demo", true)
      .put("claims", query(db, "SELECT c.*,b.name AS batch_name FROM reward_claims c JOIN reward_pipes p ON c.code=p.code JOIN reward_batches b ON p.batch_id=b.id WHERE c.owner_id=? ORDER BY c.created_at DESC LIMIT 200", OWNER))
      .put("payouts", query(db, "SELECT * FROM reward_payout_requests WHERE owner_id=? ORDER BY created_at DESC LIMIT 200", OWNER))
      .put("batches", query(db, "SELECT b.*,COUNT(p.code) AS count,COUNT(c.id) AS claimed FROM reward_batches b LEFT JOIN reward_pipes p ON p.batch_id=b.id LEFT JOIN reward_claims c ON c.code=p.code WHERE b.owner_id=? GROUP BY b.id ORDER BY b.created_at DESC", OWNER))
      .put("pipes", query(db, "SELECT p.code,p.batch_id,b.name AS batch_name,b.state,b.reward_paise,CASE WHEN c.id IS NULL THEN 0 ELSE 1 END AS claimed FROM reward_pipes p JOIN reward_batches b ON p.batch_id=b.id LEFT JOIN reward_claims c ON c.code=p.code WHERE b.owner_id=? ORDER BY b.created_at DESC,p.code", OWNER));
  }

  /**
   * request calls this inside its open transaction, so the batch row and its pipes commit or roll
   * back together.
   */
  private void batch(SQLiteDatabase db, String name, int count, int reward, boolean active, String batchId) {
    String state = active ? "active" : "draft";
    db.execSQL("INSERT INTO reward_batches(id,owner_id,name,state,reward_paise,created_at) VALUES(?,?,?,?,?,?)", new Object[]{batchId,OWNER,name,state,reward,now()});
    for (int index = 0; index < count; index += 1) db.execSQL("INSERT INTO reward_pipes(code,batch_id) VALUES(?,?)", new Object[]{newCode(),batchId});
  }

  /**
   * The value must be a JSON number that is finite, whole and within min..max, so 2.5 and the
   * string "100" are rejected while 100.0 is returned as 100.
   */
  private int number(JSONObject body, String key, int min, int max) throws Exception {
    Object raw = body.get(key); if (!(raw instanceof Number)) throw new Invalid("INVALID_INPUT", 400);
    double number = ((Number)raw).doubleValue(); if (!Double.isFinite(number) || number != Math.rint(number) || number < min || number > max) throw new Invalid("INVALID_INPUT", 400);
    return (int)number;
  }

  public synchronized String request(String method, String payload) {
    SQLiteDatabase db = getWritableDatabase();
    // Records whether this call began a transaction. endTransaction without
    // setTransactionSuccessful rolls back, so any Invalid thrown after beginTransaction undoes
    // that action's writes.
    boolean open = false;
    try {
      if ("GET".equals(method)) return new JSONObject().put("data", data(db)).toString();
      if (!"POST".equals(method) || payload.length() > 4096) throw new Invalid("INVALID_INPUT", 400);
      JSONObject body = new JSONObject(payload); String action = body.optString("action");
      // Each action accepts an exact number of top-level keys, including "action".
      int fields = "bootstrap".equals(action) ? 1 : "claim".equals(action) || "activate".equals(action) ? 2 : "payout".equals(action) || "markPaid".equals(action) || "batch".equals(action) ? 4 : "approvePayout".equals(action) || "rejectPayout".equals(action) ? 3 : 0;
      // Example: batch needs action, name, quantity and rewardPaise (4); rejectPayout needs
      // action, requestId and reason (3). An unknown action maps to 0 and is rejected here, so the
      // switch below needs no default.
      if (fields == 0 || body.length() != fields) throw new Invalid("INVALID_INPUT", 400);
      db.beginTransaction(); open = true;
      JSONObject result = new JSONObject();
      switch (action) {
        case "bootstrap":
          // The fixed id makes bootstrap repeatable: later calls add nothing and just return the
          // snapshot.
          if (!exists(db, "SELECT id FROM reward_batches WHERE id=?", "android-sample")) {
            batch(db, "Sample pipes", 10, 500, true, "android-sample");
          }
          break;
        case "batch": {
          String name = body.getString("name").trim(); int count = number(body,"quantity",1,100), reward = number(body,"rewardPaise",100,50000);
          if (name.isEmpty() || name.length() > 40) throw new Invalid("INVALID_INPUT", 400);
          // The cap counts pipes in all batches: 950 existing plus 60 requested is 1010, which
          // gives DEMO_LIMIT.
          if (scalar(db, "SELECT COUNT(*) FROM reward_pipes") + count > 1000) throw new Invalid("DEMO_LIMIT", 400);
          // New batches start as drafts with a random UUID id and need activate before their codes
          // can be claimed.
          batch(db, name, count, reward, false, id()); break; }
        case "activate": { String batchId = body.getString("batchId");
          // Only a draft can be activated; an unknown or already active batch gives INVALID_BATCH.
          if (!exists(db, "SELECT id FROM reward_batches WHERE id=? AND owner_id=? AND state='draft'", batchId, OWNER)) throw new Invalid("INVALID_BATCH", 400);
          db.execSQL("UPDATE reward_batches SET state='active' WHERE id=? AND owner_id=?", new Object[]{batchId,OWNER}); break; }
        case "claim": {
          // An optional OBVILIA: prefix in any case is stripped and the rest is upper-cased. The
          // result must then match the SX- plus 32 hex digits format that newCode produces.
          String code = body.getString("code").trim().replaceFirst("(?i)^OBVILIA:", "").toUpperCase(Locale.ROOT); if (!code.matches("SX-[A-F0-9]{32}")) throw new Invalid("INVALID_CODE", 400);
          if (exists(db, "SELECT id FROM reward_claims WHERE code=?", code)) throw new Invalid("ALREADY_CLAIMED", 409);
          // An unknown code gives INVALID_CODE and a draft batch gives NOT_ACTIVE; otherwise the
          // batch reward is copied into the claim row.
          int reward; try (Cursor c = db.rawQuery("SELECT b.state,b.reward_paise FROM reward_pipes p JOIN reward_batches b ON p.batch_id=b.id WHERE p.code=? AND b.owner_id=?", new String[]{code,OWNER})) {
            if (!c.moveToFirst()) throw new Invalid("INVALID_CODE", 400); if (!"active".equals(c.getString(0))) throw new Invalid("NOT_ACTIVE", 409); reward=c.getInt(1); }
          db.execSQL("INSERT INTO reward_claims(id,owner_id,code,reward_paise,created_at) VALUES(?,?,?,?,?)", new Object[]{id(),OWNER,code,reward,now()});
          result.put("rewardPaise", reward); break; }
        case "payout": {
          // requestId works as an idempotency key. A key that is not a valid UUID makes
          // UUID.fromString throw, and a missing key makes the JSON getter throw; both fall to the
          // generic catch and return 503.
          int amount = number(body,"amountPaise",5000,10000000); String requestId = body.getString("requestId"); UUID.fromString(requestId); JSONObject recipient = body.getJSONObject("recipient"); String payoutMethod = recipient.getString("method"), name = recipient.getString("name").trim(), mobile = recipient.getString("mobile"), upi = "", account = "", ifsc = "";
          // The mobile number must be exactly 10 digits starting with 6 to 9.
          if (name.length() < 2 || name.length() > 80 || !mobile.matches("[6-9][0-9]{9}")) throw new Invalid("INVALID_INPUT", 400);
          if ("upi".equals(payoutMethod)) {
            // UPI takes method, name, mobile and upiId; bank takes method, name, mobile,
            // bankAccount and ifsc. Fields of the other method stay empty strings in the stored
            // row.
            if (recipient.length() != 4) throw new Invalid("INVALID_INPUT", 400);
            upi = recipient.getString("upiId").trim().toLowerCase(Locale.ROOT); if (!upi.matches("[a-zA-Z0-9._-]{2,256}@[a-zA-Z][a-zA-Z0-9.-]{1,63}")) throw new Invalid("INVALID_INPUT", 400);
          } else if ("bank".equals(payoutMethod)) {
            if (recipient.length() != 5) throw new Invalid("INVALID_INPUT", 400);
            account = recipient.getString("bankAccount"); ifsc = recipient.getString("ifsc").trim().toUpperCase(Locale.ROOT);
            // IFSC is four letters, a 0, then six letters or digits, such as ABCD0123456, checked
            // after upper-casing.
            if (!account.matches("[0-9]{6,20}") || !ifsc.matches("[A-Z]{4}0[A-Z0-9]{6}")) throw new Invalid("INVALID_INPUT", 400);
          } else throw new Invalid("INVALID_INPUT", 400);
          JSONArray previous = query(db, "SELECT * FROM reward_payout_requests WHERE id=? AND owner_id=?", requestId, OWNER);
          // A replay with every stored field unchanged inserts nothing and succeeds, without
          // checking the balance or state again; any difference gives REQUEST_CHANGED.
          if (previous.length() > 0) {
            JSONObject p = previous.getJSONObject(0);
            if (p.getInt("amount_paise") != amount || !p.getString("recipient_name").equals(name) || !p.getString("recipient_mobile").equals(mobile) || !p.getString("payout_method").equals(payoutMethod) || !p.getString("upi_id").equals(upi) || !p.getString("bank_account").equals(account) || !p.getString("ifsc").equals(ifsc)) throw new Invalid("REQUEST_CHANGED", 409);
          } else {
            // Example: earned 10000, reserved 3000 and paid 0 allow up to 7000, so 8000 gives
            // INSUFFICIENT_BALANCE. The new row is 'requested', so it counts as reserved at once.
            if (amount > earned(db) - reserved(db) - paid(db)) throw new Invalid("INSUFFICIENT_BALANCE", 409);
            db.execSQL("INSERT INTO reward_payout_requests(id,owner_id,amount_paise,state,created_at,recipient_name,recipient_mobile,payout_method,upi_id,bank_account,ifsc) VALUES(?,?,?,'requested',?,?,?,?,?,?,?)", new Object[]{requestId,OWNER,amount,now(),name,mobile,payoutMethod,upi,account,ifsc});
          }
          break; }
        case "approvePayout":
        case "markPaid":
        case "rejectPayout": {
          String requestId = body.getString("requestId"); UUID.fromString(requestId);
          JSONArray previous = query(db, "SELECT * FROM reward_payout_requests WHERE id=? AND owner_id=?", requestId, OWNER);
          if (previous.length() == 0) throw new Invalid("INVALID_PAYOUT", 404);
          // Both requested and demo_requested are treated as pending, so either can be approved or
          // rejected.
          JSONObject p = previous.getJSONObject(0); String state = p.getString("state"); boolean pending = "requested".equals(state) || "demo_requested".equals(state);
          if ("approvePayout".equals(action)) {
            if (!Boolean.TRUE.equals(body.get("recipientConfirmed"))) throw new Invalid("INVALID_INPUT", 400);
            // The stored row needs a name, a mobile, and either a non-empty UPI id for upi or both
            // account and IFSC for bank.
            if (p.getString("recipient_name").isEmpty() || p.getString("recipient_mobile").isEmpty() || ((!"upi".equals(p.getString("payout_method")) || p.getString("upi_id").isEmpty()) && (!"bank".equals(p.getString("payout_method")) || p.getString("bank_account").isEmpty() || p.getString("ifsc").isEmpty()))) throw new Invalid("MISSING_RECIPIENT", 409);
            // Approving an already approved request changes nothing and succeeds; paid or rejected
            // requests give INVALID_PAYOUT_STATE.
            if (!"approved".equals(state)) { if (!pending) throw new Invalid("INVALID_PAYOUT_STATE", 409); db.execSQL("UPDATE reward_payout_requests SET state='approved',approved_at=? WHERE id=? AND owner_id=?", new Object[]{now(), requestId, OWNER}); }
          } else if ("markPaid".equals(action)) {
            if (!Boolean.TRUE.equals(body.get("paymentConfirmed"))) throw new Invalid("INVALID_INPUT", 400);
            // The reference is upper-cased before the length check (6 to 64) and the
            // allowed-character check.
            String reference = body.getString("paymentReference").trim().toUpperCase(Locale.ROOT); if (reference.length() < 6 || reference.length() > 64 || !reference.matches("[A-Z0-9._/-]+")) throw new Invalid("INVALID_INPUT", 400);
            // Repeating markPaid with the same reference succeeds without changes. Otherwise only
            // an approved request can be paid, and a reference already used on another payout
            // gives REFERENCE_USED.
            if ("paid".equals(state)) { if (!reference.equals(p.optString("payment_reference"))) throw new Invalid("INVALID_PAYOUT_STATE", 409); }
            else { if (!"approved".equals(state)) throw new Invalid("INVALID_PAYOUT_STATE", 409); if (exists(db, "SELECT id FROM reward_payout_requests WHERE owner_id=? AND payment_reference=?", OWNER, reference)) throw new Invalid("REFERENCE_USED", 409); db.execSQL("UPDATE reward_payout_requests SET state='paid',payment_reference=?,paid_at=? WHERE id=? AND owner_id=?", new Object[]{reference, now(), requestId, OWNER}); }
          } else {
            // The reason must be 3 to 160 characters after trimming.
            String reason = body.getString("reason").trim(); if (reason.length() < 3 || reason.length() > 160) throw new Invalid("INVALID_INPUT", 400);
            // Rejecting twice is a no-op; an approved or paid request cannot be rejected.
            if (!"rejected".equals(state)) { if (!pending) throw new Invalid("INVALID_PAYOUT_STATE", 409); db.execSQL("UPDATE reward_payout_requests SET state='rejected',rejection_reason=? WHERE id=? AND owner_id=?", new Object[]{reason, requestId, OWNER}); }
          }
          break; }
      }
      // The snapshot is read inside the transaction, so it includes this action's writes before
      // the commit in finally.
      result.put("data", data(db)); db.setTransactionSuccessful(); return result.toString();
    } catch (Invalid error) {
      // The error codes are fixed literals without quotes, so building the JSON by concatenation
      // stays valid.
      return "{\"httpStatus\":" + error.status + ",\"error\":\"" + error.error + "\"}";
    } catch (Exception error) {
      // Any other failure, including JSON parse errors, returns 503, and the finally block rolls
      // back the transaction.
      return "{\"httpStatus\":503,\"error\":\"UNAVAILABLE\"}";
    } finally { if (open) db.endTransaction(); }
  }

  /**
   * Lists approved payouts oldest first, with id as a tiebreak; unlike request, failures are
   * thrown instead of returned as JSON.
   */
  public synchronized String approvedPayouts() { try { return query(getReadableDatabase(), "SELECT * FROM reward_payout_requests WHERE owner_id=? AND state='approved' ORDER BY created_at,id", OWNER).toString(); } catch (Exception error) { throw new IllegalStateException("Unable to export payouts", error); } }
  /**
   * Returns the codes of one batch in any state, sorted by code, or an empty array when the batch
   * does not belong to the owner.
   */
  public synchronized JSONArray printable(String batchId) throws Exception { return query(getReadableDatabase(), "SELECT p.code,b.reward_paise,b.name FROM reward_pipes p JOIN reward_batches b ON p.batch_id=b.id WHERE b.id=? AND b.owner_id=? ORDER BY p.code", batchId, OWNER); }
  /**
   * A checked exception that carries the error code and HTTP status; request converts it into the
   * error response.
   */
  private static final class Invalid extends Exception { final String error; final int status; Invalid(String error,int status){this.error=error;this.status=status;} }
}
