package com.zenbenor.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import com.zenbenor.kvconnect.KvReceiverService;
import com.zenbenor.receiver.settings_fragments.ConfigPreferenceFragment;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and the service it binds, in one multi-pane activity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class SettingsScreenTest {
    final Device device = new Device();

    @After
    public void stop() {
        device.stop();
    }

    /** Runs the service's thread and the main looper until done, for at most 20 s. */
    static void await(KvReceiverService service, BooleanSupplier done) {
        // The deadline uses the wall clock because idle() does not advance Robolectric's clock.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Both loopers are idled on each pass, since a reply from the service thread can queue
            // further work on the main thread, and the reverse.
            shadowOf(service.handler.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Shows a header's page, as a click on the header does in multi-pane. */
    static void show(SettingsActivity activity, int header) {
        activity.switchToHeader((PreferenceActivity.Header) activity.getListView().getAdapter().getItem(header));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void configEditIsAppliedByTheService() {
        SettingsActivity activity = device.launch("localhost");
        KvReceiverService service = device.service.get();
        show(activity, 1);
        // After show(activity, 1) the Config fragment is the only fragment in the manager.
        ConfigPreferenceFragment config = (ConfigPreferenceFragment) activity.getFragmentManager().getFragments().get(0);
        config.uriPref.setText("localhost:1");
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service thread saves the setting, then shows it: wait for what is shown.
        await(service, () -> "localhost:1".equals(shadowOf(nm).getNotification(KvReceiverService.defaultId)
                .extras.getString(Notification.EXTRA_TITLE)));
        assertEquals("localhost:1", service.handler.core.settings.uri);
    }

    @Test
    public void logLinesReachTheLogPageAndClearEmptiesIt() {
        SettingsActivity activity = device.launch("localhost");
        KvReceiverService service = device.service.get();
        show(activity, 2);
        // This is posted so the log line is made on the service thread, as the service itself
        // would make it.
        service.handler.post(() -> service.handler.core.logResource(R.string.log_connected));
        TextView logText = activity.findViewById(R.id.logText);
        await(service, () -> logText.getText().toString().equals("Connected\n"));
        activity.findViewById(R.id.button_clearLog).performClick();
        await(service, () -> logText.getText().length() == 0);
        assertEquals("", activity.logText);
    }

    /** As on a device, where the Config page sends before the bind completes. */
    @Test
    public void sentBeforeTheBindGoesOutOnceBoundAndDisconnectUnbinds() throws Exception {
        SettingsActivity activity = device.launch("localhost");
        KvReceiverService service = device.service.get();
        ReceiverConnection client = new ReceiverConnection(activity, activity, activity.new ServiceMessageHandler());
        Bundle config = new Bundle();
        config.putString("uri", "localhost:1");
        // Message 4 carries a settings Bundle. It is sent before bindService, so the client must
        // hold it until the connection exists.
        client.send(Message.obtain(null, 4, config));
        client.bound = activity.bindService(new Intent().setComponent(Device.SERVICE), client.connection, Context.BIND_AUTO_CREATE);
        await(service, () -> "localhost:1".equals(service.handler.core.settings.uri));
        client.disconnect();
        assertTrue(shadowOf(Device.app()).getUnboundServiceConnections().contains(client.connection));
    }

    @Test
    public void lockedSettingsDisableTheConfigPageAndItsEditsAreIgnored() throws Exception {
        SettingsActivity activity = device.launch("localhost");
        KvReceiverService service = device.service.get();
        service.handler.post(() -> service.handler.core.settings.setLocked(true));
        await(service, () -> !activity.isConfigEnabled());
        Bundle edit = new Bundle();
        edit.putString("uri", "localhost:1");
        service.messenger.send(Message.obtain(null, 4, edit));
        // The edit is handled synchronously here, so the unchanged uri shows that it was ignored
        // rather than still pending.
        shadowOf(service.handler.getLooper()).idle();
        assertEquals("", service.handler.core.settings.uri);
    }

    @Test
    public void refusedPermissionsCloseTheScreenWithAToast() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] refused = new int[asked.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // Every requested permission is denied, using request code 1.
        activity.onRequestPermissionsResult(1, asked, refused);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.no_permissions), ShadowToast.getTextOfLatestToast());
        // Closing the screen is delayed, so the toast shows first; the 2 s idle below lets the
        // close happen.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }
}
