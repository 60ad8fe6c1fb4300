package com.zenbenor.kvconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.PowerManager;

import com.zenbenor.receiver.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import wakeful.WakefulReceiver;

@RunWith(RobolectricTestRunner.class)
public class KvReceiverServiceTest {
    @Test
    public void foregroundNotificationTapsToTheStopScreenAndStopActionStopsTheService() {
        Device device = new Device();
        KvReceiverService service = device.startService("localhost");
        ShadowService shadow = shadowOf(service);
        Notification shown = shadow.getLastForegroundNotification();
        assertEquals("channel_kvreceiver", shown.getChannelId());
        assertEquals("Receiver service started", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to stop the service", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(StopServiceActivity.class.getName(), tap.getComponent().getClassName());

        // What the stop screen's button sends.
        service.onStartCommand(new Intent(service, KvReceiverService.class).setAction("ACTION_STOP_SERVICE"), 0, 2);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
        // This class has no @After, so the service is destroyed here.
        device.stop();
    }

    @Test
    public void alarmStartsTheServiceHoldingAWakeLockUnderItsId() {
        // The alarm starts the service through WakefulReceiver; the wake lock id extra keys its
        // table of held locks.
        new AlarmBroadCastReceiver().onReceive(Device.app(), new Intent());
        Intent started = shadowOf(Device.app()).getNextStartedService();
        assertEquals(Device.SERVICE, started.getComponent());
        int id = started.getIntExtra("androidx.contentpager.content.wakelockid", 0);
        PowerManager.WakeLock lock = WakefulReceiver.activeWakeLocks.get(id);
        assertTrue(lock.isHeld());
    }
}
