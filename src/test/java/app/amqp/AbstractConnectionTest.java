package app.amqp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zenbenor.kvconnect.KvReceiverService;
import com.zenbenor.receiver.Device;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.auth.ProfileStore;
import app.auth.ReceiverHandler;
import portal.Portal;

/** The device's AMQP link to the broker: going offline and back, and the errors of connect. */
@RunWith(RobolectricTestRunner.class)
public class AbstractConnectionTest {
    private final Device device = new Device();

    @After
    public void stop() {
        device.stop();
    }

    @SuppressWarnings("unchecked")
    private static List<String> log(ReceiverHandler handler) {
        // Copied under the list's own lock, so the test never iterates while lines are being
        // added.
        synchronized (handler.core.logBuffer.entries) {
            return new ArrayList<>(handler.core.logBuffer.entries);
        }
    }

    private static HttpURLConnection management(String path) throws Exception {
        // Needs a broker whose management API listens on this host; the tests fail otherwise.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:15672/api/" + path).openConnection();
        c.setRequestProperty("Authorization", "Basic Z3Vlc3Q6Z3Vlc3Q="); // guest:guest
        return c;
    }

    /** Closes the device's connection from the broker's side, once the broker lists it. */
    private static void closeFromBroker(String id) throws Exception {
        // The device may connect some time after enrolment, so the list is polled every 0.5 s for
        // up to 20 s.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            HttpURLConnection list = management("connections");
            JSONArray connections = new JSONArray(new String(list.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < connections.length(); i++) {
                JSONObject c = connections.getJSONObject(i);
                // The device's broker user is "dev-" plus its portal id, matching the CN of the
                // certificate built in the next test.
                if (c.getString("user").equals("dev-" + id)) {
                    HttpURLConnection delete = management("connections/"
                            + URLEncoder.encode(c.getString("name"), "UTF-8").replace("+", "%20"));
                    delete.setRequestMethod("DELETE");
                    // 204 No Content means the broker has closed the connection.
                    assertEquals(204, delete.getResponseCode());
                    return;
                }
            }
            Thread.sleep(500);
        }
        throw new AssertionError("the broker lists no connection of dev-" + id);
    }

    /** Waits up to 30 s until the log has the line count times. */
    private static boolean awaitLogged(ReceiverHandler handler, String line, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        // Counts occurrences, because "Connected" is logged once at enrolment and again on every
        // reconnect.
        while (Collections.frequency(log(handler), line) < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        return Collections.frequency(log(handler), line) >= count;
    }

    @Test
    public void closedByTheBrokerTheDeviceGoesOfflineAndRecovers() throws Exception {
        try (Portal portal = new Portal()) {
            // The portal leaves "hold" unanswered, so that request is still pending when the link
            // drops.
            portal.silent.add("hold");
            ReceiverHandler handler = device.enrol(portal).handler;
            String id = portal.devices().get(0);
            BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
            PendingRequestTest.send(handler, "hold", new JSONObject(), answers);
            // Proves the hold request reached the portal before the connection is cut.
            assertTrue(PendingRequestTest.next(portal, id, "hold") != null);

            closeFromBroker(id);
            // The pending request fails with "Disconnected" as soon as the link drops, well before
            // its own timeout.
            assertEquals("Disconnected", answers.poll(10, TimeUnit.SECONDS).getJSONObject("err").getString("message"));
            assertFalse(handler.core.sender.connected);
            assertTrue(log(handler).contains("Disconnected"));
            PendingRequestTest.send(handler, "test", new JSONObject(), answers);
            // While offline, a new request fails at once with amqpNotConnected instead of being
            // queued.
            assertEquals("amqpNotConnected", answers.poll(10, TimeUnit.SECONDS).getJSONObject("err").getString("message"));

            // The second "Connected" is the reconnect, allowed up to 30 s.
            assertTrue(awaitLogged(handler, "Connected", 2));
            assertTrue(handler.core.sender.connected);
            PendingRequestTest.send(handler, "test", new JSONObject().put("n", 1), answers);
            // The portal echoes "test", so n comes back as sent.
            assertEquals(1, answers.poll(10, TimeUnit.SECONDS).getJSONObject("msg").getInt("n"));
        }
    }

    @Test
    public void unreachableServerAndRefusedCertificateAreLogged() throws Exception {
        try (Portal portal = new Portal()) {
            KvReceiverService service = device.enrol(portal);
            String id = portal.devices().get(0);
            // Stopped so the restarted service reads the changed server setting.
            device.stop();
            int closedPort;
            // Binding port 0 yields a free port. Once the socket is closed nothing listens there,
            // so the connection is refused.
            try (ServerSocket s = new ServerSocket(0)) {
                closedPort = s.getLocalPort();
            }
            service.getSharedPreferences("p0", 0).edit().putString("mqServer0", "localhost:" + closedPort).commit();
            ReceiverHandler handler = device.startService("localhost").handler;
            // Runs the looper's due messages, so the connect attempt has finished before the log
            // is read.
            shadowOf(handler.getLooper()).idle();
            assertTrue(log(handler).toString(), log(handler).contains("Server localhost:" + closedPort + " is unreachable"));

            // A client certificate of another CA with the broker's CA name: sent, then refused.
            service.getSharedPreferences("p0", 0).edit().putString("mqServer0", Portal.SRV).commit();
            // pipefail makes a failing first command of the pipe fail the whole line, so the exit
            // code checked below covers every step.
            ProcessBuilder openssl = new ProcessBuilder("bash", "-o", "pipefail", "-c",
                    "openssl req -x509 -newkey rsa:2048 -nodes -days 1 -subj /CN=stub-ca -keyout ca.key -out ca.crt"
                    + " && openssl req -new -newkey rsa:2048 -nodes -subj /CN=dev-$U -keyout k.pem"
                    + " | openssl x509 -req -CA ca.crt -CAkey ca.key -set_serial 1 -days 1 -out c.pem"
                    + " && openssl pkcs12 -export -inkey k.pem -in c.pem -passout env:P"
                    + " -keypbe PBE-SHA1-3DES -certpbe PBE-SHA1-3DES -macalg sha1 -out \"$F\"")
                    .directory(service.getCacheDir()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
            openssl.environment().put("U", id);
            // The key store password is the profile's device value, the same one the service loads
            // the key store with.
            openssl.environment().put("P", new ProfileStore(service, 0).device);
            // Overwrites slot 0's client key store, so the next connect presents this certificate.
            openssl.environment().put("F", ProfileStore.certFile(service, 0, false).getPath());
            assertEquals(0, openssl.start().waitFor());
            // Sent so the service tries the server again, now with the new key store.
            handler.sendEmptyMessage(1);
            shadowOf(handler.getLooper()).idle();
            assertTrue(log(handler).toString(), log(handler).contains("Certificate error"));
        }
    }
}
