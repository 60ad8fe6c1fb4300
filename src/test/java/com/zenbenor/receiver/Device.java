package com.zenbenor.receiver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.preference.PreferenceManager;

import com.zenbenor.kvconnect.KvReceiverService;

import java.time.Duration;

import app.auth.ProfileStore;
import app.auth.ReceiverHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import portal.Portal;

/**
 * Plays the device for tests and the start: grants the app's permissions, points NTP at this
 * machine, and creates, starts and binds the service that the settings screen asks for.
 */
public final class Device {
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
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_ntpHost), ntpHost).commit();
        service = Robolectric.buildService(KvReceiverService.class).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, service.get().onBind(null));
        return service.get();
    }

    /** Launches the settings screen as a launcher does, with the service it starts and binds. */
    public SettingsActivity launch(String ntpHost) {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                "android.permission.POST_NOTIFICATIONS");
        startService(ntpHost);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup();
        return activity.get();
    }

    /** Starts the service with the portal's host as its config, and waits until it enrolled and connected. */
    public KvReceiverService enrol(Portal portal) throws Exception {
        app().getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putString("uri", portal.host()).commit();
        KvReceiverService started = startService("localhost");
        ReceiverHandler handler = started.handler;
        long deadline = System.currentTimeMillis() + 60000;
        while (!handler.core.sender.connected && System.currentTimeMillis() < deadline) {
            if (!portal.devices().isEmpty() && ProfileStore.countSlots(started) == 0) {
                portal.approve(portal.devices().get(0));
                handler.sendEmptyMessage(1);
            }
            Thread.sleep(200);
            // The approved profile is connected by message 25, 200 ms after it is saved.
            shadowOf(handler.getLooper()).idleFor(Duration.ofMillis(200));
        }
        return started;
    }

    public void stop() {
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }
}
