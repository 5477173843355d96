/*
 * Keeps a durable on-device SQLite queue of outgoing SMS messages that arrive as commands, tracks
 * each send attempt part by part, and holds status events until they are acknowledged. receive
 * stores each message as staged, acknowledge promotes it to queued, next picks a due queued
 * message, begin claims it into processing with one parts row per segment, and partResult folds
 * per-part sent and delivered callbacks into the message status. terminal moves any message that
 * is not yet final to a final status. Most status changes append an events row in the same
 * transaction; events returns these rows in order and eventsAcknowledged deletes them. Every
 * non-private method is synchronized on the instance, and every query is scoped by device_id.
 */
package ly.nabda.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalStore extends SQLiteOpenHelper {
    LocalStore(Context context) {
        // Schema version 1, so onUpgrade runs only if this number is raised; write-ahead logging
        // is requested before any connection is opened.
        super(context, "nabda-phone.sqlite3", null, 1);
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // synchronous=FULL makes each commit sync to storage, so a committed status change and its
        // event row survive a crash together.
        db.execSQL("PRAGMA synchronous=FULL");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Timestamps are ISO-8601 UTC text from now(). status goes from staged to queued to
        // processing to sent, delivered or failed, or ends as cancelled, expired or
        // outcome_unknown. attempt_id names the current attempt, and begin sets parts_total.
        db.execSQL("CREATE TABLE messages(id TEXT PRIMARY KEY, device_id TEXT NOT NULL, recipient TEXT NOT NULL, content TEXT NOT NULL, status TEXT NOT NULL, send_at TEXT, expires_at TEXT, sandbox INTEGER NOT NULL, created_at TEXT NOT NULL, updated_at TEXT NOT NULL, attempt_id TEXT, parts_total INTEGER NOT NULL DEFAULT 0, failure_code TEXT)");
        db.execSQL("CREATE INDEX message_queue ON messages(device_id,status,send_at)");
        db.execSQL("CREATE TABLE commands(id TEXT PRIMARY KEY, device_id TEXT NOT NULL, message_id TEXT NOT NULL, type TEXT NOT NULL, acknowledged INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE attempts(id TEXT PRIMARY KEY, message_id TEXT NOT NULL, started_at TEXT NOT NULL, sim_subscription INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE parts(attempt_id TEXT NOT NULL, part_index INTEGER NOT NULL, sent_result INTEGER, delivered_result INTEGER, PRIMARY KEY(attempt_id,part_index))");
        // sequence keeps insertion order for events(), while id is the UUID that
        // eventsAcknowledged matches.
        db.execSQL("CREATE TABLE events(sequence INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT NOT NULL UNIQUE, device_id TEXT NOT NULL, payload TEXT NOT NULL)");
        db.execSQL("CREATE TABLE blocklist(device_id TEXT NOT NULL, phone TEXT NOT NULL, PRIMARY KEY(device_id,phone))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising the version makes opening fail instead of dropping or guessing at existing data.
        throw new IllegalStateException("Database upgrade requires an explicit migration.");
    }

    static String now() {
        // Instant.toString yields UTC text ending in Z, which the code compares as strings in
        // markTimedOut and parses back with Instant.parse.
        return Instant.now().toString();
    }

    private static String nullable(JSONObject o, String key) {
        // Returns null for a missing key, an empty string, or a JSON null, which optString renders
        // as the text "null".
        String value = o.optString(key, "");
        return value.isEmpty() || "null".equals(value) ? null : value;
    }

    private static String instant(JSONObject o, String key) {
        // Like nullable, but a present value must be an ISO-8601 date-time with Z or an offset,
        // and it is stored as UTC text from Instant.toString, which next parses and orders by.
        // Any other text, such as a date alone, throws and rolls back the batch.
        String value = nullable(o, key);
        return value == null ? null : OffsetDateTime.parse(value).toInstant().toString();
    }

    /**
     * Writes through the caller's db handle, so the event commits or rolls back with the status
     * change that caused it.
     */
    private void event(SQLiteDatabase db, String device, String messageId, String status, int total, int sent, int delivered, String failure) throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject payload = new JSONObject().put("event_id", id).put("message_id", messageId)
                .put("status", status).put("occurred_at", now());
        // Part counts appear only when total is positive. For example, total 3, sent 2 and
        // delivered 1 add those three fields, while the queued and terminal events pass 0 and
        // leave them out.
        if (total > 0) payload.put("parts_total", total).put("parts_sent", sent).put("parts_delivered", delivered);
        if (failure != null) payload.put("failure_code", failure);
        ContentValues row = new ContentValues();
        row.put("id", id);
        row.put("device_id", device);
        row.put("payload", payload.toString());
        db.insertOrThrow("events", null, row);
    }

    /**
     * At most the first 25 commands are handled, all in one transaction. Any invalid command
     * throws and rolls back the whole batch, including commands handled earlier in the loop.
     */
    synchronized void receive(String device, JSONArray commands) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < Math.min(25, commands.length()); i++) {
                JSONObject command = commands.getJSONObject(i);
                String id = command.getString("id"), messageId = command.getString("message_id"), type = command.getString("type");
                // Both ids must be 8 to 150 letters, digits, underscores or hyphens.
                if (!id.matches("[A-Za-z0-9_-]{8,150}") || !messageId.matches("[A-Za-z0-9_-]{8,150}")) {
                    throw new IllegalArgumentException("Invalid command identifier.");
                }
                // A command id already recorded is skipped, so a replayed batch changes nothing.
                // The commands row is inserted only at the end of each iteration.
                try (Cursor exists = db.rawQuery("SELECT id FROM commands WHERE id=?", new String[] { id })) {
                    if (exists.moveToFirst()) continue;
                }
                if ("message.send".equals(type)) {
                    JSONObject payload = command.getJSONObject("payload");
                    String phone = payload.getString("to"), content = payload.getString("content");
                    // The phone must be a plus sign and a nonzero digit followed by 6 to 14 more
                    // digits. Content must be 1 to 4000 UTF-16 characters.
                    if (!phone.matches("\\+[1-9][0-9]{6,14}") || content.isEmpty() || content.length() > 4000) {
                        throw new IllegalArgumentException("Invalid phone or message content.");
                    }
                    ContentValues m = new ContentValues();
                    m.put("id", messageId);
                    m.put("device_id", device);
                    m.put("recipient", phone);
                    m.put("content", content);
                    // A staged message is not eligible for next until acknowledge promotes it to
                    // queued.
                    m.put("status", "staged");
                    m.put("send_at", instant(payload, "send_at"));
                    m.put("expires_at", instant(payload, "expires_at"));
                    m.put("sandbox", payload.optBoolean("sandbox", false) ? 1 : 0);
                    m.put("created_at", now());
                    m.put("updated_at", now());
                    // CONFLICT_IGNORE leaves an existing message untouched when a new command
                    // reuses its message id.
                    db.insertWithOnConflict("messages", null, m, SQLiteDatabase.CONFLICT_IGNORE);
                } else if ("message.cancel".equals(type)) {
                    try (Cursor m = db.rawQuery("SELECT status FROM messages WHERE id=? AND device_id=?", new String[] { messageId, device })) {
                        // Only a message still queued or staged is cancelled; terminal emits no
                        // event when the message is staged.
                        if (m.moveToFirst() && ("queued".equals(m.getString(0)) || "staged".equals(m.getString(0)))) {
                            terminal(db, device, messageId, "cancelled", null);
                        }
                    }
                } else {
                    throw new IllegalArgumentException("Unsupported command type.");
                }
                ContentValues row = new ContentValues();
                row.put("id", id);
                row.put("device_id", device);
                row.put("message_id", messageId);
                row.put("type", type);
                // The row starts with acknowledged 0, so unacknowledged lists it until acknowledge
                // or reject flags it.
                db.insertOrThrow("commands", null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized JSONArray unacknowledged(String device) throws Exception {
        JSONArray ids = new JSONArray();
        // Returns the oldest 25 unacknowledged ids in insertion (rowid) order.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id FROM commands WHERE device_id=? AND acknowledged=0 ORDER BY rowid LIMIT 25", new String[] { device })) {
            while (c.moveToNext()) ids.put(c.getString(0));
        }
        return ids;
    }

    /**
     * Skips ids that are unknown or already acknowledged. For a send command it promotes the
     * message from staged to queued and emits a queued event. Cancel commands are only flagged.
     */
    synchronized void acknowledge(String device, JSONArray ids) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.getString(i);
                try (Cursor c = db.rawQuery("SELECT message_id,type,acknowledged FROM commands WHERE id=? AND device_id=?", new String[] { id, device })) {
                    if (c.moveToFirst() && c.getInt(2) != 1) {
                        String messageId = c.getString(0);
                        if ("message.send".equals(c.getString(1))) {
                            ContentValues m = new ContentValues();
                            m.put("status", "queued");
                            m.put("updated_at", now());
                            if (db.update("messages", m, "id=? AND device_id=? AND status='staged'", new String[] { messageId, device }) > 0) {
                                event(db, device, messageId, "queued", 0, 0, 0, null);
                            } else {
                                try (Cursor local = db.rawQuery("SELECT status FROM messages WHERE id=? AND device_id=?", new String[] { messageId, device })) {
                                    // A message cancelled or expired while staged got no event
                                    // from terminal, so its final status is reported here once its
                                    // handoff is acknowledged.
                                    if (local.moveToFirst() && ("cancelled".equals(local.getString(0)) || "expired".equals(local.getString(0)))) {
                                        event(db, device, messageId, local.getString(0), 0, 0, 0, null);
                                    }
                                }
                            }
                        }
                    } else {
                        continue;
                    }
                }
                ContentValues ack = new ContentValues();
                ack.put("acknowledged", 1);
                // Runs only for commands found unacknowledged, because the else branch continues
                // past this.
                db.update("commands", ack, "id=? AND device_id=?", new String[] { id, device });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Each item is either a plain id or an object carrying id or command_id. The matching
     * command's message is cancelled with HANDOFF_REJECTED, and the command is flagged as
     * acknowledged even if it was acknowledged already.
     */
    synchronized void reject(String device, JSONArray rejected) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < rejected.length(); i++) {
                Object value = rejected.get(i);
                String id = value instanceof JSONObject
                        ? ((JSONObject) value).optString("id", ((JSONObject) value).optString("command_id"))
                        : String.valueOf(value);
                try (Cursor c = db.rawQuery("SELECT message_id FROM commands WHERE id=? AND device_id=?", new String[] { id, device })) {
                    if (c.moveToFirst()) terminal(db, device, c.getString(0), "cancelled", "HANDOFF_REJECTED");
                }
                ContentValues ack = new ContentValues();
                ack.put("acknowledged", 1);
                db.update("commands", ack, "id=? AND device_id=?", new String[] { id, device });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A message left in processing may or may not have been sent, so it becomes outcome_unknown
     * instead of going back to queued, and next never picks it again.
     */
    synchronized void recoverUncertain(String device) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try (Cursor c = db.rawQuery("SELECT id FROM messages WHERE device_id=? AND status='processing'", new String[] { device })) {
            while (c.moveToNext()) terminal(db, device, c.getString(0), "outcome_unknown", "APP_RESTART_DURING_SUBMISSION");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized void markTimedOut(String device) throws Exception {
        // The 180-second cutoff is compared as text against updated_at, both produced by
        // Instant.toString. A message last updated at 12:00:00Z times out on a call at 12:03:01Z.
        // Each partResult refreshes updated_at, so ongoing callbacks restart the clock.
        String cutoff = Instant.now().minusSeconds(180).toString();
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor c = db.rawQuery("SELECT id FROM messages WHERE device_id=? AND status='processing' AND updated_at<?", new String[] { device, cutoff })) {
            while (c.moveToNext()) terminal(db, device, c.getString(0), "outcome_unknown", "CALLBACK_TIMEOUT");
        }
    }

    /**
     * Null columns are left out, so nullable() treats them as absent. Integer columns become longs
     * and all other columns become strings.
     */
    private JSONObject record(Cursor c) throws Exception {
        JSONObject m = new JSONObject();
        for (int i = 0; i < c.getColumnCount(); i++) {
            if (!c.isNull(i)) {
                m.put(c.getColumnName(i), c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? c.getLong(i) : c.getString(i));
            }
        }
        return m;
    }

    /**
     * When live is false, only sandbox rows are eligible. The query returns up to 100 due rows,
     * ordered by send_at or else created_at. Expired rows are finalized and blocked recipients are
     * cancelled along the way. The first sendable row is returned unchanged, so the caller must
     * still claim it with begin. Returns null when no row qualifies.
     */
    synchronized JSONObject next(String device, boolean live) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        // The live flag is bound as the text "1" or "0" and cast, because rawQuery binds only
        // strings.
        try (Cursor c = db.rawQuery("SELECT * FROM messages WHERE device_id=? AND status='queued' AND (sandbox=1 OR CAST(? AS INTEGER)=1) AND (send_at IS NULL OR julianday(send_at)<=julianday('now')) ORDER BY COALESCE(send_at,created_at),created_at LIMIT 100",
                new String[] { device, live ? "1" : "0" })) {
            while (c.moveToNext()) {
                JSONObject m = record(c);
                String expiry = nullable(m, "expires_at");
                // An expiry equal to or before now counts as expired. For example, expires_at
                // 10:00Z checked at 10:00Z is expired.
                if (expiry != null && !Instant.parse(expiry).isAfter(Instant.now())) {
                    terminal(db, device, m.getString("id"), "expired", null);
                    continue;
                }
                String scheduled = nullable(m, "send_at");
                // A second check through Instant, so a row that the SQL julianday filter let
                // through is still skipped while its parsed send_at lies ahead.
                if (scheduled != null && Instant.parse(scheduled).isAfter(Instant.now())) continue;
                if (blocked(device, m.getString("recipient"))) terminal(db, device, m.getString("id"), "cancelled", "RECIPIENT_BLOCKED_LOCALLY");
                else return m;
            }
        }
        return null;
    }

    /**
     * The update must match exactly one queued row or the transaction rolls back, so two calls
     * cannot both claim the same message. Creates parts rows 0 to total-1 with null results and
     * returns the new attempt id for partResult.
     */
    synchronized String begin(String device, String id, int total, int sim) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String attempt = UUID.randomUUID().toString();
            ContentValues m = new ContentValues();
            m.put("status", "processing");
            m.put("attempt_id", attempt);
            m.put("parts_total", total);
            m.put("updated_at", now());
            if (db.update("messages", m, "id=? AND device_id=? AND status='queued'", new String[] { id, device }) != 1) {
                throw new IllegalStateException("Message is no longer queued.");
            }
            ContentValues a = new ContentValues();
            a.put("id", attempt);
            a.put("message_id", id);
            a.put("started_at", now());
            a.put("sim_subscription", sim);
            db.insertOrThrow("attempts", null, a);
            // With total 0 no parts rows are created.
            for (int i = 0; i < total; i++) {
                ContentValues p = new ContentValues();
                p.put("attempt_id", attempt);
                p.put("part_index", i);
                db.insertOrThrow("parts", null, p);
            }
            event(db, device, id, "processing", total, 0, 0, null);
            db.setTransactionSuccessful();
            return attempt;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * delivered picks which column the callback fills, and success stores 1 or -1. The final
     * status is then derived from the totals across all parts.
     */
    synchronized void partResult(String id, String attempt, int index, boolean delivered, boolean success, String reason) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String device, failure = null, before;
            int total;
            try (Cursor c = db.rawQuery("SELECT device_id,parts_total,status,attempt_id FROM messages WHERE id=?", new String[] { id })) {
                // A missing message or a different attempt_id means the callback belongs to an
                // earlier attempt and is dropped.
                if (!c.moveToFirst() || !attempt.equals(c.getString(3))) return;
                device = c.getString(0);
                total = c.getInt(1);
                before = c.getString(2);
                if ("cancelled".equals(before) || "expired".equals(before)) return;
            }
            String column = delivered ? "delivered_result" : "sent_result";
            ContentValues p = new ContentValues();
            p.put(column, success ? 1 : -1);
            // A result already recorded for this part is a duplicate callback
            if (db.update("parts", p, "attempt_id=? AND part_index=? AND " + column + " IS NULL",
                    new String[] { attempt, Integer.toString(index) }) == 0) {
                // Commits without changes, so a repeated callback neither alters the status nor
                // emits an event.
                db.setTransactionSuccessful();
                return;
            }

            int sent = 0, received = 0, failed = 0, deliveryFailed = 0;
            // Each comparison evaluates to 0 or 1, so SUM counts matching parts; COALESCE turns
            // the NULL sum of zero rows into 0.
            try (Cursor counts = db.rawQuery("SELECT COALESCE(SUM(sent_result=1),0),COALESCE(SUM(delivered_result=1),0),COALESCE(SUM(sent_result=-1),0),COALESCE(SUM(delivered_result=-1),0) FROM parts WHERE attempt_id=?", new String[] { attempt })) {
                if (counts.moveToFirst()) {
                    sent = counts.getInt(0); received = counts.getInt(1);
                    failed = counts.getInt(2); deliveryFailed = counts.getInt(3);
                }
            }
            String status = before;
            // One failed send makes the whole message failed, and the first failure_code recorded
            // is kept. With total 3, if part 0 was sent and part 1 then fails with reason R, sent
            // is 1, so the code is PARTIAL_SEND:R.
            if (failed > 0) {
                status = "failed";
                try (Cursor old = db.rawQuery("SELECT failure_code FROM messages WHERE id=?", new String[] { id })) {
                    if (old.moveToFirst()) failure = old.getString(0);
                }
                if (failure == null) failure = (sent > 0 ? "PARTIAL_SEND:" : "SEND_FAILED:") + (reason == null ? "UNKNOWN" : reason);
            } else if (sent == total) {
                status = received == total ? "delivered" : "sent";
                if (deliveryFailed > 0) failure = "DELIVERY_FAILED";
            }
            ContentValues m = new ContentValues();
            m.put("status", status);
            m.put("updated_at", now());
            if (failure != null) m.put("failure_code", failure);
            db.update("messages", m, "id=? AND attempt_id=?", new String[] { id, attempt });
            // An event is emitted on a status change, and also whenever all parts are sent or one
            // failed, so delivery progress after sending is still reported.
            if (!status.equals(before) || sent == total || failed > 0) event(db, device, id, status, total, sent, received, failure);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs outside any transaction, so the status update and its event are separate statements.
     */
    synchronized void terminal(String device, String id, String status, String reason) throws Exception {
        terminal(getWritableDatabase(), device, id, status, reason);
    }

    /**
     * Only staged, queued or processing rows change, so calling this on a message already final
     * updates nothing and emits no duplicate event.
     */
    private void terminal(SQLiteDatabase db, String device, String id, String status, String reason) throws Exception {
        // Messages still staged were never handed off, so no event is reported for them
        boolean handed = false;
        try (Cursor current = db.rawQuery("SELECT status FROM messages WHERE id=? AND device_id=?", new String[] { id, device })) {
            if (current.moveToFirst()) handed = !"staged".equals(current.getString(0));
        }
        ContentValues m = new ContentValues();
        m.put("status", status);
        m.put("updated_at", now());
        if (reason != null) m.put("failure_code", reason);
        if (db.update("messages", m, "id=? AND device_id=? AND status IN ('staged','queued','processing')",
                new String[] { id, device }) > 0 && handed) event(db, device, id, status, 0, 0, 0, reason);
    }

    synchronized JSONArray events(String device) throws Exception {
        JSONArray result = new JSONArray();
        // Rows stay until eventsAcknowledged deletes them, so a repeated call returns the same
        // oldest 100 payloads in sequence order.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT payload FROM events WHERE device_id=? ORDER BY sequence LIMIT 100", new String[] { device })) {
            while (c.moveToNext()) result.put(new JSONObject(c.getString(0)));
        }
        return result;
    }

    synchronized void eventsAcknowledged(String device, JSONArray ids) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < ids.length(); i++) {
                // Ids that match nothing delete nothing, so repeated acknowledgements are
                // harmless.
                db.delete("events", "device_id=? AND id=?", new String[] { device, ids.getString(i) });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized JSONArray history(String device) throws Exception {
        JSONArray result = new JSONArray();
        // Newest 100 messages, ordered by the created_at text.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM messages WHERE device_id=? ORDER BY created_at DESC LIMIT 100", new String[] { device })) {
            while (c.moveToNext()) result.put(record(c));
        }
        return result;
    }

    synchronized int count(String device, String statuses) {
        // statuses is placed into the IN list as given, so the caller passes quoted SQL literals
        // such as 'queued','processing'.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM messages WHERE device_id=? AND status IN (" + statuses + ")", new String[] {device})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    synchronized boolean blocked(String device, String phone) {
        // An exact text match against recipient, which next checks before returning each message.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT phone FROM blocklist WHERE device_id=? AND phone=?", new String[] { device, phone })) {
            return c.moveToFirst();
        }
    }

    synchronized void block(String device, String phone) {
        ContentValues v = new ContentValues();
        v.put("device_id", device);
        v.put("phone", phone);
        // CONFLICT_IGNORE makes blocking an already blocked number do nothing.
        getWritableDatabase().insertWithOnConflict("blocklist", null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    synchronized void unblock(String device, String phone) {
        getWritableDatabase().delete("blocklist", "device_id=? AND phone=?", new String[] { device, phone });
    }

    synchronized ArrayList<String> blocks(String device) {
        ArrayList<String> r = new ArrayList<>();
        // Phones come back sorted as text.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT phone FROM blocklist WHERE device_id=? ORDER BY phone", new String[] { device })) {
            while (c.moveToNext()) r.add(c.getString(0));
        }
        return r;
    }
}
