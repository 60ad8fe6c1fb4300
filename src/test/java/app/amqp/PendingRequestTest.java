package app.amqp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zenbenor.receiver.Device;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.auth.ReceiverHandler;
import portal.Portal;

/** Requests of an enrolled device to the portal stand-in over its AMQP link. */
@RunWith(RobolectricTestRunner.class)
public class PendingRequestTest {
    private final Device device = new Device();

    @After
    public void stop() {
        device.stop();
    }

    /** The next request of the device that has the name, within 10 s; null if none. */
    static String next(Portal portal, String id, String name) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // Each poll waits only for the time left, so the whole search ends at 10 s. Requests of
        // other names are taken off the queue and dropped.
        for (String r; (r = portal.requests.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            // Requests read as "<id>.<name> <body>"; the space keeps one name from matching a
            // longer name that starts with it.
            if (r.startsWith(id + "." + name + " ")) {
                return r;
            }
        }
        return null;
    }

    /** Sends a request from the worker thread, as the program's parts do; its answers go to the queue. */
    static void send(ReceiverHandler handler, String name, JSONObject params, BlockingQueue<JSONObject> answers) {
        handler.post(() -> new PendingRequest(handler, name, params, 20) {
            @Override
            public void onResponse() {
                answers.add(response);
            }
        });
    }

    @Test
    public void answeredRequestReachesOnResponseUnansweredTimesOutAndStatusIsResent() throws Exception {
        try (Portal portal = new Portal()) {
            // Status requests go unanswered, so the first one stays pending and can expire.
            portal.silent.add("status");
            ReceiverHandler handler = device.enrol(portal).handler;
            String id = portal.devices().get(0);
            assertTrue(next(portal, id, "status").contains("\"event\":2"));

            BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
            send(handler, "test", new JSONObject().put("n", 7), answers);
            assertEquals(7, answers.poll(10, TimeUnit.SECONDS).getJSONObject("msg").getInt("n"));

            // The status request, still pending because the portal never answers it.
            PendingRequest status = handler.core.sender.pendingRequests.get(0);
            ShadowLooper worker = shadowOf(handler.getLooper());
            // Advances 60 s of looper time, past its expiry, without waiting in real time.
            worker.idleFor(Duration.ofSeconds(60));
            assertEquals("amqpTimeExpired", status.response.getJSONObject("err").getString("message"));
            // A further 20 s brings the status resend, again with event 2.
            worker.idleFor(Duration.ofSeconds(20));
            assertTrue(next(portal, id, "status").contains("\"event\":2"));
        }
    }
}
