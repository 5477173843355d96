/*
 * Exercises LocalStore against a SQLite database hosted by Robolectric, one scenario per test.
 * Commands are staged with receive, moved to queued by acknowledge, pulled with next and claimed
 * with begin. They are finished by partResult, by terminal or by the recovery sweeps. Each test
 * reads the outcome back through history, events, unacknowledged or count, and the helpers build
 * commands so a test can change one payload field.
 */
package ly.nabda.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    /**
     * Every test writes under this device id; the isolation test checks that a second id sees none
     * of its rows.
     */
    private static final String DEVICE = "device-1";
    private LocalStore store;

    @Before
    public void open() {
        // Assertions such as an empty history after a rolled-back batch expect each test to start
        // with no stored rows.
        store = new LocalStore(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        store.close();
    }

    /** A sandbox message.send command for command-N and message-N. */
    private static JSONObject send(int n, String to, String content) throws Exception {
        return new JSONObject().put("id", "command-" + n).put("message_id", "message-" + n).put("type", "message.send")
                .put("payload", new JSONObject().put("to", to).put("content", content).put("sandbox", true));
    }

    private static JSONObject send(int n) throws Exception {
        return send(n, "+218912345678", "Hello");
    }

    /**
     * Items may mix command id strings and JSON objects, as reject accepts both.
     */
    private static JSONArray list(Object... items) {
        return new JSONArray(Arrays.asList(items));
    }

    /** Receives and acknowledges the command, which leaves its message queued. */
    private void queue(JSONObject command) throws Exception {
        store.receive(DEVICE, list(command));
        // Acknowledging turns the staged message into a queued one and records its queued event.
        store.acknowledge(DEVICE, list(command.getString("id")));
    }

    /**
     * Scans history for message-n and returns the key as a string, so numeric columns compare as
     * text (parts_total reads "3"); null means the message or the key is absent.
     */
    private String field(int n, String key) throws Exception {
        JSONArray all = store.history(DEVICE);
        for (int i = 0; i < all.length(); i++) {
            if (("message-" + n).equals(all.getJSONObject(i).getString("id"))) return all.getJSONObject(i).optString(key, null);
        }
        return null;
    }

    private String status(int n) throws Exception {
        return field(n, "status");
    }

    /**
     * Events come back oldest first, so this is the newest; with no events the index is -1 and the
     * lookup throws.
     */
    private JSONObject lastEvent() throws Exception {
        JSONArray events = store.events(DEVICE);
        return events.getJSONObject(events.length() - 1);
    }

    @Test
    public void opensWithTablesWalAndFullSync() throws Exception {
        SQLiteDatabase db = store.getWritableDatabase();
        ArrayList<String> tables = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        assertTrue(tables.containsAll(Arrays.asList("messages", "commands", "attempts", "parts", "events", "blocklist")));
        assertTrue(db.isWriteAheadLoggingEnabled());
        db.beginTransaction();
        try (Cursor c = db.rawQuery("PRAGMA synchronous", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(2, c.getInt(0));
        } finally {
            db.endTransaction();
        }
        assertThrows(IllegalStateException.class, () -> store.onUpgrade(db, 1, 2));
    }

    @Test
    public void receiveStagesMessagesOnceAndCancelsStagedOnes() throws Exception {
        store.receive(DEVICE, list(send(1)));
        assertEquals("staged", status(1));
        assertEquals("+218912345678", field(1, "recipient"));
        assertEquals(list("command-1").toString(), store.unacknowledged(DEVICE).toString());

        // A replayed batch changes nothing, even after its command was acknowledged.
        store.acknowledge(DEVICE, list("command-1"));
        // Receiving command-1 again after acknowledgement leaves message-1 queued rather than
        // staging it anew, and does not list the command as pending.
        store.receive(DEVICE, list(send(1)));
        assertEquals("queued", status(1));
        assertEquals(0, store.unacknowledged(DEVICE).length());

        // A staged message is cancelled without an event until its send command is acknowledged.
        store.receive(DEVICE, list(send(2), new JSONObject().put("id", "command-3").put("message_id", "message-2").put("type", "message.cancel")));
        assertEquals("cancelled", status(2));
        assertEquals(1, store.events(DEVICE).length());
        // Only once command-2 is acknowledged does the cancellation of message-2 surface as an
        // event.
        store.acknowledge(DEVICE, list("command-2"));
        assertEquals("cancelled", lastEvent().getString("status"));
        assertEquals("message-2", lastEvent().getString("message_id"));
    }

    @Test
    public void receiveRollsBackOnAnyInvalidCommandAndTakesOnly25() throws Exception {
        // Each invalid variant is paired with a valid send(1): an id of "short", a recipient
        // without the leading plus, empty content, an unknown type and a date-only expires_at.
        // Each must throw and leave no message and no pending command.
        JSONObject dateOnly = send(9);
        dateOnly.getJSONObject("payload").put("expires_at", "2030-01-01");
        for (JSONObject bad : new JSONObject[] { send(9).put("id", "short"), send(9, "0912345678", "Hello"), send(9, "+218912345678", ""),
                send(9).put("type", "message.edit"), dateOnly }) {
            assertThrows(Exception.class, () -> store.receive(DEVICE, list(send(1), bad)));
            assertEquals(0, store.history(DEVICE).length());
            assertEquals(0, store.unacknowledged(DEVICE).length());
        }
        JSONArray batch = new JSONArray();
        // Builds 26 commands, ids 10 through 35; receive stages the first 25, so message-35 never
        // appears in history.
        for (int i = 10; i < 36; i++) batch.put(send(i));
        store.receive(DEVICE, batch);
        // count takes its statuses as a comma-separated list of quoted literals.
        assertEquals(25, store.count(DEVICE, "'staged'"));
        assertNull(status(35));
    }

    @Test
    public void unacknowledgedListsPendingCommandsOldestFirst() throws Exception {
        // Batch order 3, 1, 2 is receipt order; after command-1 is acknowledged the pending list
        // keeps that order, 3 then 2.
        store.receive(DEVICE, list(send(3), send(1), send(2)));
        store.acknowledge(DEVICE, list("command-1"));
        assertEquals(list("command-3", "command-2").toString(), store.unacknowledged(DEVICE).toString());
    }

    @Test
    public void acknowledgeQueuesTheMessageWithOneEvent() throws Exception {
        queue(send(1));
        // A second acknowledgement of an already queued message adds no further event.
        store.acknowledge(DEVICE, list("command-1"));
        assertEquals("queued", status(1));
        assertEquals(1, store.events(DEVICE).length());
        assertEquals("queued", lastEvent().getString("status"));
        assertEquals("message-1", lastEvent().getString("message_id"));
    }

    @Test
    public void rejectCancelsTheMessagesOfIdsAndObjects() throws Exception {
        store.receive(DEVICE, list(send(1), send(2), send(3)));
        // Accepts a bare id, an object with id, or one with command_id; each rejected command
        // cancels its message with HANDOFF_REJECTED and is no longer pending.
        store.reject(DEVICE, list("command-1", new JSONObject().put("id", "command-2"), new JSONObject().put("command_id", "command-3")));
        for (int n = 1; n <= 3; n++) {
            assertEquals("cancelled", status(n));
            assertEquals("HANDOFF_REJECTED", field(n, "failure_code"));
        }
        assertEquals(0, store.unacknowledged(DEVICE).length());
    }

    @Test
    public void nextReturnsTheDueQueuedMessage() throws Exception {
        queue(send(1));
        // next only reads: the message stays queued until begin claims it.
        assertEquals("message-1", store.next(DEVICE, false).getString("id"));
        assertEquals("queued", status(1));
    }

    @Test
    public void nextSkipsLiveScheduledExpiredAndBlockedMessages() throws Exception {
        JSONObject live = send(1), scheduled = send(2), expired = send(3);
        // Four queued messages: one live with sandbox false, one scheduled an hour ahead, one
        // expired a second ago, and one to a recipient blocked below.
        live.getJSONObject("payload").put("sandbox", false);
        scheduled.getJSONObject("payload").put("send_at", Instant.now().plusSeconds(3600).toString());
        expired.getJSONObject("payload").put("expires_at", Instant.now().minusSeconds(1).toString());
        for (JSONObject command : new JSONObject[] { live, scheduled, expired, send(4, "+218900000004", "Hi") }) queue(command);
        store.block(DEVICE, "+218900000004");

        // With live sending off nothing is due; the pass marks message-3 expired and message-4
        // cancelled, while message-2 stays queued.
        assertNull(store.next(DEVICE, false));
        assertEquals("queued", status(2));
        assertEquals("expired", status(3));
        assertEquals("cancelled", status(4));
        assertEquals("RECIPIENT_BLOCKED_LOCALLY", field(4, "failure_code"));
        // Six events: four queued ones from acknowledging, plus the expired and the cancelled one.
        assertEquals(6, store.events(DEVICE).length());
        // Passing true lets the live, non-sandbox message be returned.
        assertEquals("message-1", store.next(DEVICE, true).getString("id"));
    }

    @Test
    public void beginClaimsTheMessageOnce() throws Exception {
        queue(send(1));
        String attempt = store.begin(DEVICE, "message-1", 3, 1);
        assertEquals("processing", status(1));
        assertEquals("3", field(1, "parts_total"));
        assertEquals(attempt, field(1, "attempt_id"));

        // A second begin on a processing message throws and keeps the first attempt id and part
        // count; the only events are queued and processing.
        assertThrows(IllegalStateException.class, () -> store.begin(DEVICE, "message-1", 2, 1));
        assertEquals(attempt, field(1, "attempt_id"));
        assertEquals("3", field(1, "parts_total"));
        assertEquals(2, store.events(DEVICE).length());
    }

    @Test
    public void partResultFoldsSentThenDeliveredParts() throws Exception {
        queue(send(1));
        String attempt = store.begin(DEVICE, "message-1", 2, 1);
        // One of two parts sent keeps the message processing; the second send report moves it to
        // sent with parts_sent 2.
        store.partResult("message-1", attempt, 0, false, true, null);
        assertEquals("processing", status(1));
        store.partResult("message-1", attempt, 1, false, true, null);
        assertEquals("sent", status(1));
        assertEquals(2, lastEvent().getInt("parts_sent"));
        // Delivery reports for both parts move it to delivered, with parts_delivered 2 on the last
        // event.
        store.partResult("message-1", attempt, 0, true, true, null);
        store.partResult("message-1", attempt, 1, true, true, null);
        assertEquals("delivered", status(1));
        assertEquals("delivered", lastEvent().getString("status"));
        assertEquals(2, lastEvent().getInt("parts_delivered"));
    }

    @Test
    public void partResultFailureCodes() throws Exception {
        queue(send(1));
        String first = store.begin(DEVICE, "message-1", 3, 1);
        store.partResult("message-1", first, 0, false, true, null);
        // Part 0 sent, then parts 1 and 2 failed with R and X: the status is failed and the code
        // carried is R, as PARTIAL_SEND:R.
        store.partResult("message-1", first, 1, false, false, "R");
        store.partResult("message-1", first, 2, false, false, "X");
        assertEquals("failed", status(1));
        assertEquals("PARTIAL_SEND:R", lastEvent().getString("failure_code"));

        queue(send(2));
        // A single part failing to send gives SEND_FAILED with the reported code appended.
        store.partResult("message-2", store.begin(DEVICE, "message-2", 1, 1), 0, false, false, "R");
        assertEquals("SEND_FAILED:R", field(2, "failure_code"));

        queue(send(3));
        String third = store.begin(DEVICE, "message-3", 1, 1);
        store.partResult("message-3", third, 0, false, true, null);
        // A failed delivery after a successful send keeps status sent and only sets
        // DELIVERY_FAILED.
        store.partResult("message-3", third, 0, true, false, null);
        assertEquals("sent", status(3));
        assertEquals("DELIVERY_FAILED", field(3, "failure_code"));
    }

    @Test
    public void partResultIgnoresRepeatedForeignAndCancelledCallbacks() throws Exception {
        queue(send(1));
        queue(send(2));
        String first = store.begin(DEVICE, "message-1", 1, 1), second = store.begin(DEVICE, "message-2", 1, 1);
        store.partResult("message-1", first, 0, false, true, null);
        int events = store.events(DEVICE).length();
        // A second report for the same part and a report under message-2's attempt id are both
        // ignored: statuses and event count stay unchanged.
        store.partResult("message-1", first, 0, false, false, "R");
        store.partResult("message-1", second, 0, false, true, null);
        assertEquals("sent", status(1));
        assertEquals("processing", status(2));
        assertEquals(events, store.events(DEVICE).length());

        store.terminal(DEVICE, "message-2", "cancelled", "USER");
        // After terminal cancels message-2, its late send report changes nothing; the one extra
        // event is the cancellation.
        store.partResult("message-2", second, 0, false, true, null);
        assertEquals("cancelled", status(2));
        assertEquals(events + 1, store.events(DEVICE).length());
    }

    @Test
    public void terminalEndsAMessageOnceAndReportsOnlyHandedOffOnes() throws Exception {
        queue(send(1));
        // On a queued message terminal stores the code and reports it in an event; the later
        // expired call is ignored, leaving two events.
        store.terminal(DEVICE, "message-1", "cancelled", "USER");
        assertEquals("cancelled", status(1));
        assertEquals("USER", field(1, "failure_code"));
        assertEquals("USER", lastEvent().getString("failure_code"));
        store.terminal(DEVICE, "message-1", "expired", null);
        assertEquals("cancelled", status(1));
        assertEquals(2, store.events(DEVICE).length());

        store.receive(DEVICE, list(send(2)));
        // message-2 was only staged, so its cancellation is stored but emits no event.
        store.terminal(DEVICE, "message-2", "cancelled", null);
        assertEquals("cancelled", status(2));
        assertEquals(2, store.events(DEVICE).length());
    }

    @Test
    public void recoverUncertainEndsProcessingMessages() throws Exception {
        queue(send(1));
        store.begin(DEVICE, "message-1", 1, 1);
        // A message left in processing becomes outcome_unknown with APP_RESTART_DURING_SUBMISSION.
        store.recoverUncertain(DEVICE);
        assertEquals("outcome_unknown", status(1));
        assertEquals("APP_RESTART_DURING_SUBMISSION", lastEvent().getString("failure_code"));
    }

    @Test
    public void markTimedOutEndsOnlyStaleProcessingMessages() throws Exception {
        queue(send(1));
        queue(send(2));
        store.begin(DEVICE, "message-1", 1, 1);
        store.begin(DEVICE, "message-2", 1, 1);
        ContentValues stale = new ContentValues();
        // Backdates message-1's updated_at by 181 seconds directly in the table so only it is
        // stale; message-2, begun just now, stays processing.
        stale.put("updated_at", Instant.now().minusSeconds(181).toString());
        store.getWritableDatabase().update("messages", stale, "id=?", new String[] { "message-1" });
        store.markTimedOut(DEVICE);
        assertEquals("outcome_unknown", status(1));
        assertEquals("CALLBACK_TIMEOUT", field(1, "failure_code"));
        assertEquals("processing", status(2));
    }

    @Test
    public void eventsStayInOrderUntilAcknowledged() throws Exception {
        queue(send(1));
        store.begin(DEVICE, "message-1", 1, 1);
        JSONArray events = store.events(DEVICE);
        assertEquals("queued", events.getJSONObject(0).getString("status"));
        assertEquals("processing", events.getJSONObject(1).getString("status"));
        // Reading events twice gives the same list; an entry leaves only when its event_id is
        // acknowledged.
        assertEquals(events.toString(), store.events(DEVICE).toString());
        store.eventsAcknowledged(DEVICE, list(events.getJSONObject(0).getString("event_id")));
        assertEquals(list(events.getJSONObject(1)).toString(), store.events(DEVICE).toString());
    }

    @Test
    public void historyIsNewestFirstAndCountTakesAStatusList() throws Exception {
        queue(send(1));
        store.receive(DEVICE, list(send(2)));
        JSONArray history = store.history(DEVICE);
        assertEquals("message-2", history.getJSONObject(0).getString("id"));
        assertEquals("message-1", history.getJSONObject(1).getString("id"));
        // message-1 is queued and message-2 staged, so the first list counts both and the second
        // only message-1.
        assertEquals(2, store.count(DEVICE, "'queued','staged'"));
        assertEquals(1, store.count(DEVICE, "'queued','processing'"));
    }

    @Test
    public void blocklistBlocksAndUnblocks() {
        store.block(DEVICE, "+218922222222");
        store.block(DEVICE, "+218911111111");
        // Blocking a number twice keeps one entry, and blocks lists numbers in ascending order
        // rather than the order they were added.
        store.block(DEVICE, "+218911111111");
        assertTrue(store.blocked(DEVICE, "+218911111111"));
        assertEquals(Arrays.asList("+218911111111", "+218922222222"), store.blocks(DEVICE));
        store.unblock(DEVICE, "+218911111111");
        assertFalse(store.blocked(DEVICE, "+218911111111"));
        assertEquals(Arrays.asList("+218922222222"), store.blocks(DEVICE));
    }

    @Test
    public void anotherDeviceSeesAndChangesNoneOfTheseRows() throws Exception {
        queue(send(1));
        store.receive(DEVICE, list(send(2)));
        store.block(DEVICE, "+218912345678");
        String other = "device-2";
        // device-2 names device-1's command and message ids; none of these calls may touch those
        // rows, which keep their queued, staged and pending state.
        store.acknowledge(other, list("command-2"));
        store.reject(other, list("command-1"));
        store.terminal(other, "message-1", "cancelled", null);
        assertEquals(0, store.history(other).length());
        assertEquals(0, store.events(other).length());
        assertEquals(0, store.unacknowledged(other).length());
        assertEquals(0, store.count(other, "'queued','staged','cancelled'"));
        assertNull(store.next(other, true));
        assertFalse(store.blocked(other, "+218912345678"));
        assertEquals(0, store.blocks(other).size());
        assertEquals("queued", status(1));
        assertEquals("staged", status(2));
        assertEquals(1, store.unacknowledged(DEVICE).length());
    }
}
