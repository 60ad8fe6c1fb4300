package app.amqp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.zenbenor.receiver.Device.await;
import static org.robolectric.Shadows.shadowOf;

import com.zenbenor.receiver.Device;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.auth.ReceiverHandler;
import app.download.ScheduleStore;
import app.time.TimeSource;
import portal.Portal;

/** The portal's requests to the device (message 8) and the commands that come on the main queue (7). */
@RunWith(RobolectricTestRunner.class)
public class CommandHandlerTest {
    private final Device device = new Device();
    private Portal portal;
    private ReceiverHandler handler;
    private String id;

    @Before
    public void enrol() throws Exception {
        portal = new Portal();
        handler = device.enrol(portal).handler;
        id = portal.devices().get(0);
    }

    @After
    public void stop() throws Exception {
        device.stop();
        portal.close();
    }


    /** A connect request is acked, not answered. */
    private void connect(String user, long execTime) throws Exception {
        // A 1 ms wait, since a connect gets no answer to wait for.
        portal.request(id, "{\"uri\":\"localhost:1\",\"user\":\"" + user + "\",\"execTime\":" + execTime + "}", 1);
    }

    @Test
    public void aConnectCommandAppliesAtOnceOrWaitsForItsTime() throws Exception {
        // Cleared so the check below shows that applying the connect set it.
        ScheduleManager.needsReload = false;
        // execTime is a minute ahead, so the device holds this connect and keeps its current
        // settings.
        connect("later", TimeSource.now() + 60000);
        // Requests are taken one at a time: this answer means the connect has been handled.
        assertTrue(portal.request(id, "{}", 10000).contains("msg"));
        assertEquals("", handler.core.settings.user);
        assertTrue(handler.core.sender.connected);

        connect("now", TimeSource.now() - 1000);
        // The old link is closed to apply the new settings; nothing answers on localhost:1.
        await(() -> !handler.core.sender.connected);
        assertEquals("now", handler.core.settings.user);
        assertEquals("localhost:1", handler.core.settings.uri);
        assertTrue(ScheduleManager.needsReload);

        // 63 s covers the pending connect's time, 60 s after it was sent, plus the 2 s to the
        // player restart.
        shadowOf(handler.getLooper()).idleFor(Duration.ofSeconds(63));
        assertEquals("later", handler.core.settings.user);
        // Two seconds after each connect command the player is restarted.
        assertFalse(ScheduleManager.needsReload);
    }

    @Test
    public void testCountersReturnToZeroWhenThePortalEchoesThem() throws Exception {
        // The len of 3 here is what the slotCount check below expects.
        portal.request(id, "{\"test\":0,\"len\":3}", 1);
        portal.request(id, "{\"test\":2}", 1);
        // Each counter is counted up before the device sends it to the portal, and down on its echo.
        for (int echoed = 0; echoed < 2; ) {
            String request = portal.requests.poll(10, TimeUnit.SECONDS);
            assertNotNull(request);
            echoed += request.startsWith(id + ".test ") ? 1 : 0;
        }
        await(() -> handler.commands.slotCounts[0] == 0 && handler.commands.slotCounts[2] == 0);
        assertEquals(3, handler.commands.slotCount);

        // An out-of-range index is rejected, and the error message names the value.
        JSONObject error = new JSONObject(portal.request(id, "{\"test\":100}", 10000)).getJSONObject("err");
        assertEquals("test out of range: 100", error.getString("message"));
    }

    @Test
    public void commandsThatAreNotJsonOrNotKnownAreRejectedAndTheNextIsRun() throws Exception {
        // Cleared so the await below waits for this run's "u" command.
        ScheduleStore.lastUris = null;
        portal.command(id, "not json");
        portal.command(id, "{\"unknown\":1}");
        portal.command(id, "{\"u\":[\"http://localhost/a\"]}");
        // Reaching the "u" command shows that the two bad commands before it did not stop the
        // queue.
        await(() -> ScheduleStore.lastUris != null);
        // JSONArray.toString escapes "/" as "\/", hence the backslashes.
        assertEquals("[\"http:\\/\\/localhost\\/a\"]", ScheduleStore.lastUris.toString());
    }
}
