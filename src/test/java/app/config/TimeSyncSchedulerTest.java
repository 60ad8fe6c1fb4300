package app.config;

import static com.zenbenor.receiver.Device.await;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.zenbenor.receiver.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.auth.ReceiverHandler;
import app.download.FileDbHelper;
import app.provider.KvContract;
import portal.Portal;

/** The portal's commands to the device (message 7) as the hub runs them through dispatch. */
@RunWith(RobolectricTestRunner.class)
public class TimeSyncSchedulerTest {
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


    /**
     * Every schedule shares the same start and single item; only its id and file differ, and the
     * message id is "m" plus the schedule.
     */
    private void save(String schedule, String file) throws Exception {
        portal.command(id, "{\"id\":\"m" + schedule + "\",\"schedule\":\"" + schedule + "\",\"start\":{\"time\":"
                + "1000000,\"local\":true},\"items\":{\"i\":{\"type\":\"video\",\"duration\":2.5,\"file\":\""
                + file + "\",\"etag\":\"0\",\"size\":9}}}");
    }

    /** id:count of every file row. */
    private List<String> files() {
        // Closed in finally, as files() is polled repeatedly by await.
        FileDbHelper helper = new FileDbHelper(handler.context);
        List<String> rows = new ArrayList<>();
        try (Cursor c = helper.getReadableDatabase().query("files", new String[] { "id", "count" },
                null, null, null, null, "id")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + ":" + c.getInt(1));
            }
        } finally {
            helper.close();
        }
        return rows;
    }

    private JSONArray state() throws Exception {
        return new JSONObject(portal.request(id, "{}", 10000)).getJSONObject("msg").getJSONArray("s");
    }

    @Test
    public void aDeletionAndAKeepListRemoveRowsReleaseTheirFilesAndTellThePlayer() throws Exception {
        portal.silent.add("file");
        assertEquals(0, state().length());
        save("sA", "x.png");
        save("sB", "x.png");
        save("sC", "y.png");
        // x.png is used by sA and sB, so its row counts 2.
        await(() -> List.of("x.png:2", "y.png:1").equals(files()));

        // Deleting sA releases one use of x.png: its count falls to 1 and the row stays.
        portal.command(id, "{\"schedule\":\"sA\"}");
        await(() -> List.of("x.png:1", "y.png:1").equals(files()));
        // Answered after the player update that the deletion posted.
        assertEquals(2, state().length());
        final int[] told = { 0 };
        // Registered before the keep list so the player notification it causes is counted.
        handler.context.getContentResolver().registerContentObserver(KvContract.Schedules.schedulesUri, false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        told[0]++;
                    }
                });
        // A keep list of sB drops sC, so y.png reaches no uses and its row is removed.
        portal.command(id, "{\"s\":[\"sB\"]}");
        await(() -> List.of("x.png:1").equals(files()));
        await(() -> told[0] > 0);

        JSONArray rows = state();
        assertEquals(1, rows.length());
        assertEquals("sB", rows.getJSONObject(0).getString("schedule"));
        JSONObject sB = new JSONObject(portal.request(id, "{\"schedule\":\"sB\"}", 10000)).getJSONObject("msg");
        assertEquals(1000000, sB.getJSONObject("start").getLong("time"));
        assertEquals(2.5, sB.getJSONObject("items").getJSONObject("i").getDouble("duration"), 0);
    }

    @Test
    public void placeSettingsAreSavedAndOnlyAChangedPlaceIsReported() throws Exception {
        // P7 is sent twice with only din changed, so a second P7 report would show an unchanged
        // place being reported.
        portal.command(id, "{\"placeId\":\"P7\",\"din\":5,\"btm\":10,\"vday\":3}");
        portal.command(id, "{\"placeId\":\"P7\",\"din\":6,\"btm\":10,\"vday\":3}");
        portal.command(id, "{\"placeId\":\"P8\",\"din\":6,\"btm\":10,\"vday\":3}");
        List<String> places = new ArrayList<>();
        while (!places.contains("P8")) {
            // poll gives null after 30 s with nothing queued, which ends the test with an
            // exception.
            String request = portal.requests.poll(30, TimeUnit.SECONDS);
            // A request is the topic, a space, then the JSON body.
            JSONObject status = new JSONObject(request.substring(request.indexOf(' ') + 1));
            if (request.startsWith(id + ".status ") && status.getInt("event") == 1) {
                places.add(status.getString("place"));
            }
        }
        assertEquals(List.of("P7", "P8"), places);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(handler.context);
        // Each command overwrites the settings, so the last one's values are kept.
        assertEquals("P8", prefs.getString("pid", ""));
        assertEquals(6, prefs.getInt("din", 0));
        assertEquals(10, prefs.getInt("btm", 0));
        assertEquals(3, prefs.getInt("vday", 0));
        assertEquals("P8", handler.scheduler.placeId);
    }
}
