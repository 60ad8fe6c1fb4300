package model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.zenbenor.receiver.Device.await;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.auth.DisplayUtil;
import app.download.DownloadCache;
import app.download.FileDbHelper;
import app.download.ScheduleStore;

import com.zenbenor.receiver.Device;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import portal.Portal;

/** A schedule the portal stand-in sends has its media fetched from the stand-in's file server. */
@RunWith(RobolectricTestRunner.class)
public class CacheQueueTest {
    /**
     * This is a well-formed 32-hex-digit md5 that none of these media files have.
     */
    private static final String BAD_MD5 = "0123456789abcdef0123456789abcdef";
    private final Device device = new Device();
    private Portal portal;
    private String id;
    private ShadowLooper worker;

    @Before
    public void start() throws Exception {
        // These are static, so each test starts with an empty queue and registry and on a first
        // run.
        CacheQueue.reset();
        FileRegistry.entries.clear();
        DownloadCache.INSTANCE.queuedScheduleId = -1;
        ScheduleStore.firstRun = true;
        // made before the service runs, so the test's reads never race its first open
        new FileDbHelper(Device.app()).getWritableDatabase().close();
        portal = new Portal();
        worker = shadowOf(device.enrol(portal).handler.getLooper());
        id = portal.devices().get(0);
        worker.idleFor(Duration.ofSeconds(2)); // the first sync of stored schedules, 2 s after connecting
    }

    @After
    public void stop() throws Exception {
        device.stop();
        portal.close();
    }

    private static byte[] media(int size) {
        byte[] data = new byte[size];
        // Seeding with the size gives fixed bytes for each size, and different bytes for the sizes
        // used here.
        new Random(size).nextBytes(data);
        return data;
    }

    private static String md5(byte[] data) throws Exception {
        File f = File.createTempFile("media", null);
        try {
            Files.write(f.toPath(), data);
            // DisplayUtil.md5 takes a File, so the bytes go through a temporary file.
            return DisplayUtil.md5(f);
        } finally {
            f.delete();
        }
    }

    /** The portal's command: schedule s1 of group g, item k<n> showing the n-th (file, etag, size). */
    private void sendSchedule(Object... fileEtagSize) throws Exception {
        JSONObject items = new JSONObject();
        for (int i = 0; i < fileEtagSize.length; i += 3) {
            // Item names count from 1: i = 0 gives k1 and i = 3 gives k2. A null etag leaves the
            // key out, because org.json's put removes a key given null.
            items.put("k" + (i / 3 + 1), new JSONObject().put("type", "video").put("file", fileEtagSize[i])
                    .put("etag", fileEtagSize[i + 1]).put("size", fileEtagSize[i + 2]).put("duration", 5));
        }
        // The start time 1000 matches the "1000" that the schedules query is given below.
        portal.command(id, new JSONObject().put("id", "m1").put("schedule", "s1").put("gid", "g")
                .put("start", new JSONObject().put("time", 1000).put("local", true)).put("items", items).toString());
    }

    /** A column of the first row of a table, or null without rows. */
    private static String value(String table, String column, String where, String... args) {
        SQLiteDatabase db = new FileDbHelper(Device.app()).getReadableDatabase();
        try (Cursor c = db.query(table, new String[] {column}, where, args, null, null, null)) {
            return c.moveToNext() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    private static String fileStatus(String file) {
        // File rows are keyed by group and name, e.g. "g_a.mp4".
        return value("files", "status", "id=?", "g_" + file);
    }

    private static String schedule(String column) {
        return value("schedules", column, null);
    }


    @Test
    public void theMediaOfAScheduleAreFetchedVerifiedAndStoredAndTheScheduleIsServed() throws Exception {
        byte[] a = media(300000), b = media(70000);
        portal.addFile("g_a.mp4", a);
        portal.addFile("g_b.mp4", b);
        sendSchedule("a.mp4", md5(a), a.length, "b.mp4", md5(b), b.length);

        // File status 1 means stored.
        await(() -> "1".equals(fileStatus("a.mp4"))); // the largest first
        worker.idleFor(Duration.ofMillis(10)); // the next one starts 10 ms later
        await(() -> "3".equals(schedule("status")));
        assertEquals("1", fileStatus("b.mp4"));
        assertEquals(md5(a), DisplayUtil.md5(DownloadCache.getFile(null, "g_a.mp4")));
        assertEquals(md5(b), DisplayUtil.md5(DownloadCache.getFile(null, "g_b.mp4")));
        // One "file" request asks for the URIs of both files, each with its group.
        assertTrue(portal.requests.contains(id + ".file {\"files\":[{\"id\":\"a.mp4\",\"gid\":\"g\"},{\"id\":\"b.mp4\",\"gid\":\"g\"}]}"));
        try (Cursor c = Device.app().getContentResolver().query(Uri.parse("content://com.zenbenor.content/schedules"),
                null, null, new String[] {"1000"}, null)) {
            assertTrue(c.moveToNext());
            assertEquals("m1", new JSONObject(c.getString(c.getColumnIndex("json"))).getString("id"));
        }
    }

    @Test
    public void aTransferCutOffMidwayResumesFromThePartialFile() throws Exception {
        byte[] c = media(200000);
        portal.addFile("g_c.mp4", c);
        portal.cutAfter("g_c.mp4", 50000);
        sendSchedule("c.mp4", md5(c), c.length);

        File partial = CacheQueue.partialFile(null, "g_c.mp4");
        // 50000 is the cutAfter limit; a null downloader thread means the cut transfer has ended.
        await(() -> partial.length() == 50000 && CacheQueue.downloader.thread == null);
        assertEquals("0", fileStatus("c.mp4"));
        worker.idleFor(Duration.ofSeconds(12)); // the retry; a whole new transfer would be refused (7000)
        await(() -> "1".equals(fileStatus("c.mp4")));
        assertArrayEquals(c, Files.readAllBytes(DownloadCache.getFile(null, "g_c.mp4").toPath()));
    }

    @Test
    public void aServerThatIgnoresRangeSendsTheWholeFileWhichReplacesThePartialOne() throws Exception {
        byte[] c = media(200000);
        portal.addFile("g_c.mp4", c);
        portal.cutAfter("g_c.mp4", 50000);
        // The file is sent whole with 200, and that response must replace the partial file rather
        // than be appended to it.
        portal.noRanges.add("g_c.mp4");
        sendSchedule("c.mp4", md5(c), c.length);

        await(() -> CacheQueue.partialFile(null, "g_c.mp4").length() == 50000 && CacheQueue.downloader.thread == null);
        worker.idleFor(Duration.ofSeconds(12));
        await(() -> "1".equals(fileStatus("c.mp4")));
        assertArrayEquals(c, Files.readAllBytes(DownloadCache.getFile(null, "g_c.mp4").toPath()));
    }

    @Test
    public void anItemWithoutEtagFailsTheScheduleAndTheItemsAfterItAreStillInMilliseconds() throws Exception {
        sendSchedule("x.mp4", null, 1000, "b.mp4", BAD_MD5, 1000);

        await(() -> "5".equals(schedule("status"))); // its file is not among the schedule's files
        // The 5 s duration is stored as 5000.
        assertEquals(5000, new JSONObject(schedule("json")).getJSONObject("items").getJSONObject("k2").getInt("duration"));
    }

    @Test
    public void aWrongMd5IsRetriedTenTimesThenTheFileFailsWithStatus5() throws Exception {
        portal.addFile("g_d.mp4", media(20000));
        sendSchedule("d.mp4", BAD_MD5, 20000);

        await(() -> !CacheQueue.queue.isEmpty());
        DownloadItem job = CacheQueue.queue.get(0);
        // Each pass waits for one more failed attempt, then moves 20 s ahead for the retry, until
        // attempt 10.
        for (int attempts = 1; attempts < 10; attempts++) {
            int next = attempts + 1;
            await(() -> job.attempts == next && CacheQueue.downloader.thread == null);
            assertEquals("0", fileStatus("d.mp4"));
            worker.idleFor(Duration.ofSeconds(20));
        }
        await(() -> "5".equals(fileStatus("d.mp4")));
        await(() -> "6".equals(schedule("status")));
        // The schedule's file column names the item that failed.
        assertEquals("k1", schedule("file"));
        assertTrue(CacheQueue.queue.isEmpty());
        assertFalse(CacheQueue.partialFile(null, "g_d.mp4").exists());
    }

    @Test
    public void aFileTheServerDoesNotHaveFailsWithStatus4() throws Exception {
        // No file is added, so the file server answers 404.
        sendSchedule("e.mp4", BAD_MD5, 1000);

        await(() -> "4".equals(fileStatus("e.mp4")));
        await(() -> "5".equals(schedule("status")));
        assertEquals("k1", schedule("file"));
        assertTrue(CacheQueue.queue.isEmpty());
    }
}
