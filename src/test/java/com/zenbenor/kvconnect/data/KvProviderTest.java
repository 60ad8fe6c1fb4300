package com.zenbenor.kvconnect.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.zenbenor.kvconnect.KvReceiverService;
import com.zenbenor.receiver.Device;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import app.download.ScheduleStore;
import app.provider.KvContract;
import app.time.TimeSource;
import model.FileRegistry;
import model.PathConfig;
import portal.Portal;

/** The player's view: the schedules the portal publishes, as the provider serves them. */
@RunWith(RobolectricTestRunner.class)
public class KvProviderTest {
    private final Device device = new Device();
    private Portal portal;

    @After
    public void stop() throws Exception {
        device.stop();
        portal.close();
    }

    /** The player asks with its elapsedRealtime; this one asks at the given clock time. */
    private static Cursor query(ContentResolver resolver, long time) {
        // The provider takes a time on the elapsedRealtime scale, so the clock offset is taken
        // off; with an offset of 1000 and a time of 5000 it asks for 4000.
        return resolver.query(KvContract.Schedules.schedulesUri, null, null,
                new String[] { Long.toString(time - TimeSource.offset()) }, null);
    }

    @Test
    public void aPublishedScheduleIsServedFromItsStartWithItsFilesAndTheNextStart() throws Exception {
        byte[] media = "picture".getBytes(StandardCharsets.UTF_8);
        // The etag is the MD5 as 32 lower-case hex digits, zero-padded, so it matches the served
        // bytes.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(media)));
        portal = new Portal();
        portal.addFile("a(1).png", media);
        // Static state is reset so earlier tests in the process do not change what the first sync
        // does.
        ScheduleStore.firstRun = true;
        FileRegistry.entries.clear();
        KvReceiverService service = device.enrol(portal);
        // The first sync after connecting (2 s) is the process's first; it queues nothing.
        shadowOf(service.handler.getLooper()).idleFor(Duration.ofSeconds(2));
        // The first storage root reports 500000 free blocks, so the file has room to download.
        ShadowStatFs.registerStats(PathConfig.INSTANCE.storageRoots[0], 1000000, 500000, 500000);
        ContentResolver resolver = service.getContentResolver();
        final int[] told = { 0 };
        resolver.registerContentObserver(KvContract.Schedules.schedulesUri, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                told[0]++;
            }
        });
        String id = portal.devices().get(0);
        // s1 started a minute ago and is current; s2 starts an hour after it.
        long t1 = TimeSource.now() - 60000, t2 = t1 + 3600000;
        portal.command(id, "{\"id\":\"m1\",\"schedule\":\"s1\",\"start\":{\"time\":" + t1 + ",\"local\":true},"
                + "\"items\":{\"i\":{\"type\":\"image\",\"duration\":5,\"file\":\"a(1).png\",\"etag\":\"" + md5
                + "\",\"size\":" + media.length + "}}}");
        portal.command(id, "{\"id\":\"m2\",\"schedule\":\"s2\",\"start\":{\"time\":" + t2 + ",\"local\":true},"
                + "\"items\":{\"t\":{\"type\":\"text\",\"duration\":2}}}");

        // The player is told when s1 is saved, when s2 is saved and when s1's file is in.
        long deadline = System.currentTimeMillis() + 30000;
        // Polled from the test thread; the three changes arrive from other threads.
        while (told[0] < 3) {
            assertTrue("player told " + told[0] + " times", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
        Cursor c = query(resolver, t1);
        assertTrue(c.moveToFirst());
        assertEquals(t1, c.getLong(0));
        JSONObject payload = new JSONObject(c.getString(1));
        // The 5 s duration is served in milliseconds.
        assertEquals(5000, payload.getJSONObject("items").getJSONObject("i").getInt("duration"));
        String base = payload.getJSONArray("uri").getString(0);
        // The base URI ends with a %S% placeholder that the player replaces with the file name.
        assertTrue(base, base.endsWith("/%S%"));
        Uri file = Uri.parse(base.replace("%S%", "a(1).png"));
        assertEquals("com.example.fileprovider", file.getAuthority());
        try (InputStream in = resolver.openInputStream(file)) {
            assertEquals("picture", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(c.moveToNext());
        assertEquals(t2, c.getLong(0));
        assertEquals(-2, c.getLong(2));
        c.close();

        // One millisecond before s1's start only one row comes back, where at t1 s2 followed it.
        c = query(resolver, t1 - 1);
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals(t1, c.getLong(0));
        assertEquals(-2, c.getLong(2));
        c.close();
    }
}
