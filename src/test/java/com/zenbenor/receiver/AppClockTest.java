package com.zenbenor.receiver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.zenbenor.kvconnect.KvReceiverService;
import com.zenbenor.receiver.settings_fragments.GeneralPreferenceFragment;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.auth.NtpHostSetting;
import app.time.TimeSource;

@RunWith(RobolectricTestRunner.class)
public class AppClockTest {
    /** The local time server runs 3 days, 5 hours and 7 minutes ahead of this device. */
    static final long OFFSET = System.currentTimeMillis() - SystemClock.elapsedRealtime() + 3 * 86_400_000L + 5 * 3_600_000L + 7 * 60_000L;

    final Device device = new Device();

    @After
    public void tearDown() {
        // Stopped only while still running, since a test may have stopped it itself.
        if (device.service != null && device.service.get().workerRunning) {
            device.stop();
        }
        systemClock();
    }

    /** TimeSource on the system clock, as before a fit (or in a process the service has not told). */
    static void systemClock() {
        // The three fields of a fit are written together under the class lock; rate 0 adds no
        // drift.
        synchronized (TimeSource.class) {
            TimeSource.instance.baseServerTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            TimeSource.instance.baseLocalTime = SystemClock.elapsedRealtime();
            TimeSource.instance.rate = 0;
        }
    }

    static NtpHostSetting clock(KvReceiverService service) {
        // The worker is idled first so the clock exists before it is read.
        shadowOf(service.handler.getLooper()).idle();
        return service.handler.core.clock;
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void clockFitsTheServerAndTheGeneralPageShowsIt() throws Exception {
        try (NtpResponder server = new NtpResponder(OFFSET)) {
            SettingsActivity activity = device.launch("localhost");
            NtpHostSetting clock = clock(device.service.get());
            shadowOf(getMainLooper()).idle(); // the screen takes the service's first messages (16, 6)
            // The first sync, 5 s after the clock is made, samples until three agree, then fits.
            shadowOf(clock.thread.getLooper()).idleFor(Duration.ofSeconds(5));
            // Allows 5 ms between the fitted offset and the server's.
            assertEquals(OFFSET, TimeSource.offset(), 5.0);
            shadowOf(device.service.get().handler.getLooper()).idle();
            systemClock(); // the settings process has its own TimeSource, set by message 2
            shadowOf(getMainLooper()).idle();
            assertEquals(OFFSET, TimeSource.offset(), 5.0);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); // the page's next tick

            GeneralPreferenceFragment page = (GeneralPreferenceFragment) activity.getFragmentManager().getFragments().get(0);
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone(TimeSource.zoneId()));
            assertEquals("Time: " + format.format(TimeSource.now()) + "\nTime zone: " + TimeSource.zoneId(),
                    page.appTimePref.getSummary().toString());
            assertEquals("Version: 2.6.6\nBuild date: " + format.format(1785542400000L) + "\nrelease",
                    page.findPreference("app_info").getSummary().toString());

            device.stop();
            // Stopping removes the page's ticker and lets the NTP thread end within 5 s.
            assertFalse(activity.mainHandler.hasCallbacks(page.clockTicker));
            clock.thread.join(5000);
            assertFalse(clock.thread.isAlive());
        }
    }

    @Test
    public void rejectedAnswersAddNoSampleAndTheClockAsksAgain() throws Exception {
        // Each change spoils one field of an otherwise good answer, and each alone must be
        // rejected.
        List<Consumer<ByteBuffer>> faults = List.of(
                b -> b.put(0, (byte) 0x1b), // mode 3 (client)
                b -> b.put(1, (byte) 0), // stratum 0
                b -> b.put(1, (byte) 16), // stratum 16
                b -> b.put(0, (byte) 0xdc), // leap indicator 3 (unsynchronized)
                b -> b.putInt(4, 0x10000), // root delay 1 s
                b -> b.putInt(8, 0x10000), // root dispersion 1 s
                b -> b.putInt(32, b.getInt(32) - 1), // 1 s between receive and transmit
                b -> b.putInt(24, b.getInt(24) - 10).putInt(32, b.getInt(32) - 10)); // answers a request 10 s old
        try (NtpResponder server = new NtpResponder(OFFSET)) {
            NtpHostSetting clock = clock(device.startService("localhost"));
            ShadowLooper ntp = shadowOf(clock.thread.getLooper());
            for (int i = 0; i < faults.size(); i++) {
                server.fault = faults.get(i);
                // The first request comes 5 s after the clock is made; after a rejection it asks
                // again in 1 s.
                ntp.idleFor(Duration.ofSeconds(i == 0 ? 5 : 1));
                // Exactly one request per step shows no retry came sooner.
                assertEquals(i + 1, server.requests.get());
                assertTrue(clock.syncFailed);
                assertEquals(0, clock.sampleCount);
            }
            server.fault = null;
            ntp.idleFor(Duration.ofSeconds(1));
            assertTrue(clock.started);
        }
    }

    @Test
    public void clockLearnsTheRateOfAServerRunningFastAndSavesIt() throws Exception {
        try (NtpResponder server = new NtpResponder(OFFSET)) {
            // The server runs 50 parts per million fast.
            server.drift = 50e-6;
            NtpHostSetting clock = clock(device.startService("localhost"));
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Device.app());
            String koef = Device.app().getString(R.string.pref_clockKoef);
            ShadowLooper ntp = shadowOf(clock.thread.getLooper());
            // Two-minute polls; the drift is saved once the fits agree (about half an hour).
            for (int minutes = 0; minutes < 60 && !prefs.contains(koef); minutes++) {
                ntp.idleFor(Duration.ofMinutes(1));
            }
            assertEquals(50e-6, prefs.getFloat(koef, 0), 2e-6);
            assertEquals(50e-6, TimeSource.instance.rate, 2e-6);
            long elapsed = SystemClock.elapsedRealtime();
            // The drift grows with elapsed time: after 1,000,000 ms it adds 50 ms; 3 ms is
            // allowed.
            assertEquals(elapsed + OFFSET + Math.round(elapsed * 50e-6), TimeSource.now(), 3.0);
        }
    }
}
