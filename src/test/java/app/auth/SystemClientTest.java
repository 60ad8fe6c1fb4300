package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.zenbenor.kvconnect.KvReceiverService;
import com.zenbenor.receiver.Device;
import com.zenbenor.receiver.NtpResponder;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import app.analytics.Analytics;
import app.task.OpenUriTask;
import app.task.SystemTask;
import app.time.TimeSource;

/** The system app is played by the package manager (a service for its action) and its answers. */
@RunWith(RobolectricTestRunner.class)
public class SystemClientTest {
    /**
     * Shared across tests in the process, as it comes from RuntimeEnvironment.
     */
    private final Application app = Device.app();
    private final Device device = new Device();
    private ShadowLooper worker;
    private SystemClient client;

    @After
    public void stop() {
        device.stop();
    }

    /** Starts the service, with the system app installed or not; returns the handshake request. */
    private Intent start(boolean systemApp) {
        // Resolving a service for the "com.zenbenor.System" action is what makes the system app
        // look installed; without it no handshake is started and this returns null.
        if (systemApp) {
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = "com.zenbenor.system";
            info.serviceInfo.name = "com.zenbenor.system.SystemService";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.zenbenor.System"), info);
            shadowOf(app).grantPermissions("android.permission.SET_TIME"); // the system app's, as it sets the time
        }
        // Flags are reset here because Analytics.INSTANCE outlives a single test; the connect bit
        // checked later must come only from this start.
        Analytics.INSTANCE.flags = 0;
        KvReceiverService service = device.startService("localhost");
        // The worker looper is kept so answers and timeouts can be run by hand; the idle lets the
        // handshake go out before it is read.
        worker = shadowOf(service.handler.getLooper());
        worker.idle();
        client = service.handler.systemClient;
        // The first started service is the handshake request, or null when no system app resolves.
        return shadowOf(app).getNextStartedService();
    }

    /** The system app answers the request; extras are added to the response. */
    private void answer(Intent request, Intent response) {
        // The answer carries the request's uid back (0 when the request has none), as the system
        // app would.
        app.sendBroadcast(response.setAction("com.zenbenor.system.RESPONSE").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("uid", request.getIntExtra("uid", 0)));
        // The broadcast is delivered on the main looper first, and only then can the worker run
        // what the receiver handed it, so both idles are needed in this order.
        shadowOf(Looper.getMainLooper()).idle();
        worker.idle();
    }

    /**
     * Compared by identity, as the registered object itself is what must be gone.
     */
    private boolean receiverRegistered(Object receiver) {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver == receiver) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void handshakeAnsweredConnectsSetsTheFlagAndHandsTheClockOn() {
        Intent hello = start(true);
        assertEquals("com.zenbenor.system.SystemService", hello.getComponent().getClassName());
        assertEquals(1, hello.getIntExtra("task", 0));

        answer(hello, new Intent().putExtra("permissions", true));

        assertTrue(client.connected);
        assertEquals(1, Analytics.INSTANCE.flags & 1);
        Intent setTime = shadowOf(app).getNextStartedService();
        assertEquals(3, setTime.getIntExtra("task", 0));
        assertEquals(TimeSource.offset(), setTime.getLongExtra("time", 0));
        Object receiver = client.responseReceiver;
        // other apps' broadcasts of the answer's action are not taken
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == receiver
                && "android.permission.SET_TIME".equals(w.broadcastPermission)));
        device.stop();
        // Cleared so the @After stop does not destroy the service a second time.
        device.service = null;
        assertFalse(receiverRegistered(receiver));
    }

    @Test
    public void firstNtpAgreementSetsTheSystemTimeToTheServersOffset() throws Exception {
        long offset = 3 * 86400000L;
        try (NtpResponder server = new NtpResponder(offset)) {
            answer(start(true), new Intent().putExtra("permissions", true));
            // Taken off so the next started service is the one the NTP fit sends.
            shadowOf(app).getNextStartedService(); // the set-time of the handshake
            NtpHostSetting clock = device.service.get().handler.core.clock;
            shadowOf(clock.thread.getLooper()).idleFor(Duration.ofSeconds(5)); // samples until three agree
            worker.idle();
            Intent setTime = shadowOf(app).getNextStartedService();
            assertEquals(3, setTime.getIntExtra("task", 0));
            // Allows 5 ms between the server's offset and the time sent.
            assertEquals(offset, setTime.getLongExtra("time", 0), 5.0);
        }
    }

    @Test
    public void setTimeEndsWithItsAnswerOrAfterTenSeconds() {
        answer(start(true), new Intent().putExtra("permissions", true));
        SystemTask answered = client.tasks.get(0);
        answer(shadowOf(app).getNextStartedService(), new Intent().putExtra("e", 5).putExtra("m", "busy"));
        assertEquals(5, answered.status);
        assertEquals("busy", answered.getStatusName());

        // An update of the clock to 7 starts a set-time carrying time 7 and adds a task that is
        // never answered.
        client.controller.clock.update(7);
        SystemTask unanswered = client.tasks.get(0);
        assertEquals(7, shadowOf(app).getNextStartedService().getLongExtra("time", 0));
        // At 9999 ms the task is still waiting; the next millisecond reaches the 10 s limit and it
        // ends as TimeExpired.
        worker.idleFor(Duration.ofMillis(9999));
        assertEquals(1, client.tasks.size());
        worker.idleFor(Duration.ofMillis(1));
        assertTrue(client.tasks.isEmpty());
        assertEquals("TimeExpired", unanswered.getStatusName());
    }

    @Test
    public void uriTaskSendsItsUri() {
        answer(start(true), new Intent().putExtra("permissions", true));
        shadowOf(app).getNextStartedService();
        client.submit(4, new OpenUriTask(client, "http://localhost/"));
        assertEquals("http://localhost/", shadowOf(app).getNextStartedService().getStringExtra("uri"));
    }

    @Test
    public void handshakeErrorDropsTheReceiverAndTasks() {
        Intent hello = start(true);
        Object receiver = client.responseReceiver;

        // An error code in the handshake answer undoes the connection even with permissions
        // granted.
        answer(hello, new Intent().putExtra("permissions", true).putExtra("e", 2));

        assertFalse(client.connected);
        assertEquals(0, Analytics.INSTANCE.flags);
        assertNull(client.tasks);
        assertNull(client.handler);
        assertFalse(receiverRegistered(receiver));
    }

    @Test
    public void withoutSystemAppOrRootARebootEndsWithStatus4() {
        assertNull(start(false));
        client.controller.clock.update(0);
        assertNull(shadowOf(app).getNextStartedService());

        // -2 stays only if execute never runs, so the assertion also shows the task was ended.
        final int[] ended = { -2 };
        client.submit(2, new SystemTask() {
            @Override public void execute() {
                ended[0] = status;
            }
        });
        worker.idle();
        assertEquals(4, ended[0]);
    }
}
