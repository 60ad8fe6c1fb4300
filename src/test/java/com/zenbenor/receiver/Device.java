package com.zenbenor.receiver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;

import com.zenbenor.kvconnect.KvReceiverService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.auth.ReceiverHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import portal.Portal;

/**
 * Plays the device for tests and the start: grants the app's permissions, points NTP at this
 * machine, and creates, starts and binds the service that the settings screen asks for.
 */
public final class Device {
    /**
     * The package is com.zenbenor.receiver while the class is in kvconnect; started intents are
     * compared against this.
     */
    public static final ComponentName SERVICE =
            new ComponentName("com.zenbenor.receiver", "com.zenbenor.kvconnect.KvReceiverService");

    public ServiceController<KvReceiverService> service;
    public ActivityController<SettingsActivity> activity;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The service as the system runs it for a start; ntpHost is where the clock asks. */
    public KvReceiverService startService(String ntpHost) {
        Application app = app();
        // commit, not apply, so the host is written before the service's onCreate can read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_ntpHost), ntpHost).commit();
        service = Robolectric.buildService(KvReceiverService.class).create().startCommand(0, 1);
        // Without this binder the settings screen's bindService would not reach this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, service.get().onBind(null));
        return service.get();
    }

    /** Launches the settings screen as a launcher does, with the service it starts and binds. */
    public SettingsActivity launch(String ntpHost) {
        // Granted before setup, as the screen checks them when it is created.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                "android.permission.POST_NOTIFICATIONS");
        startService(ntpHost);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup();
        return activity.get();
    }

    /** Starts the service with the portal's host as its config, has it approved and lets it connect. */
    public KvReceiverService enrol(Portal portal) throws Exception {
        // Written before the start so the service finds the portal's host.
        app().getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putString("uri", portal.host()).commit();
        KvReceiverService started = startService("localhost");
        ReceiverHandler handler = started.handler;
        ShadowLooper worker = shadowOf(handler.getLooper());
        worker.idle(); // message 1: enrolment, pending
        portal.approve(portal.devices().get(0));
        // Sent now rather than waiting the 20 s of the retry.
        handler.sendEmptyMessage(1); // as its retry after 20 s does
        worker.idle();
        // 200 ms lets the delayed message 25 run.
        worker.idleFor(Duration.ofMillis(200)); // message 25: certificates, connect
        return started;
    }

    /** Waits for the condition, 30 s at the most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }

    public void stop() {
        // The activity goes first, then the service it binds.
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }
}
