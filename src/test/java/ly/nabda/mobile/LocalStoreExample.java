/*
 * Starts LocalStore as its callers do, from the application context, with Robolectric standing in
 * for the Android host, and takes one device's batch of message.send commands through the queue.
 * Run it with: mvn -q test -Dtest=LocalStoreExample
 */
package ly.nabda.mobile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs one device's round trip through LocalStore under Robolectric and prints each stage. Two
 * sandbox send commands are received and acknowledged. Each queued message is pulled with next,
 * claimed with begin and reported sent, then delivered, for both of its parts. The resulting
 * events are then acknowledged by event_id, and the history is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreExample {
    @Test
    public void run() throws Exception {
        LocalStore store = new LocalStore(RuntimeEnvironment.getApplication());
        String device = "device-1";
        JSONArray batch = new JSONArray();
        for (int i = 1; i <= 2; i++) {
            // Ids come out as command-01 and message-01, then command-02 and message-02; sandbox
            // is true, so next with false may return them.
            batch.put(new JSONObject().put("id", "command-0" + i).put("message_id", "message-0" + i).put("type", "message.send")
                    .put("payload", new JSONObject().put("to", "+21891234567" + i).put("content", "Hello " + i).put("sandbox", true)));
        }
        store.receive(device, batch);
        JSONArray pending = store.unacknowledged(device);
        System.out.println("unacknowledged: " + pending);
        // unacknowledged returns command ids, which is the form acknowledge takes; this moves both
        // messages from staged to queued.
        store.acknowledge(device, pending);
        System.out.println("acknowledged; unacknowledged now: " + store.unacknowledged(device));
        JSONObject message;
        // next leaves a message queued, so each pass must claim it with begin and report its parts
        // before asking again.
        while ((message = store.next(device, false)) != null) {
            System.out.println("next: " + message);
            String id = message.getString("id");
            String attempt = store.begin(device, id, 2, 1);
            System.out.println("begin: attempt " + attempt);
            // The fourth argument false marks send reports; the second loop repeats with true for
            // delivery reports.
            for (int part = 0; part < 2; part++) store.partResult(id, attempt, part, false, true, null);
            for (int part = 0; part < 2; part++) store.partResult(id, attempt, part, true, true, null);
        }
        JSONArray events = store.events(device);
        System.out.println("events: " + events.toString(2));
        JSONArray ids = new JSONArray();
        for (int i = 0; i < events.length(); i++) ids.put(events.getJSONObject(i).getString("event_id"));
        store.eventsAcknowledged(device, ids);
        System.out.println("events after acknowledging: " + store.events(device));
        System.out.println("history: " + store.history(device).toString(2));
    }
}
