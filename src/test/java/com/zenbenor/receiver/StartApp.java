package com.zenbenor.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.zenbenor.kvconnect.KvReceiverService;
import com.zenbenor.receiver.settings_fragments.ConfigPreferenceFragment;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import app.time.TimeSource;
import model.PathConfig;
import portal.Portal;

/**
 * The README's start, not part of the tests: `mvn -B test -Dtest=StartApp -Dstart.minutes=3`, with
 * the broker of stubs/broker.sh running. Launches the settings screen as a launcher does (which
 * starts and binds the service) with a time server and the portal stand-in on this machine,
 * enters the portal on the Config page and shows the Log page. The device enrols and connects; the
 * portal sends it a place setting and a schedule whose media it downloads, and later a connect
 * command. The app runs for the given minutes on a clock that follows the wall clock (with room on its storage), while the
 * service's log lines are printed. Then it prints the player's current schedule and the Log page's
 * text, and saves the screen to target/settings.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // Minutes may be fractional: 0.5 gives 30000 ms.
        long end = System.currentTimeMillis() + Math.round(Double.parseDouble(System.getProperty("start.minutes", "3")) * 60000);
        byte[] clip = new byte[300000];
        // The fixed seed gives the same clip, and so the same md5, on every run.
        new java.util.Random(1).nextBytes(clip);
        // %032x restores the leading zeros that BigInteger drops.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(clip)));
        try (Portal portal = new Portal(); NtpResponder ntp = new NtpResponder(0)) {
            portal.autoApprove = true;
            portal.addFile("clip.mp4", clip);
            Device device = new Device();
            SettingsActivity activity = device.launch("localhost");
            KvReceiverService service = device.service.get();
            // The storage root is given 500000 free blocks, so downloads are not refused for lack
            // of space.
            ShadowStatFs.registerStats(PathConfig.INSTANCE.storageRoots[0], 1000000, 500000, 500000);

            SettingsScreenTest.show(activity, 1);
            ConfigPreferenceFragment config = (ConfigPreferenceFragment) activity.getFragmentManager().getFragments().get(0);
            config.uriPref.setText(portal.host());
            SettingsScreenTest.show(activity, 2);

            int step = 0;
            // The run ends early if the service's worker stops.
            while (System.currentTimeMillis() < end && service.workerRunning) {
                Thread.sleep(100);
                // Sleeping 100 ms and then moving the main looper 100 ms keeps the emulated clock
                // in step with the wall clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    shadowOf(looper).idle();
                }
                // Commands wait for the connection, because the device id exists only after
                // enrolment and its queue is made when it is approved.
                if (step == 0 && service.handler.core.sender.connected) {
                    String id = portal.devices().get(0);
                    portal.command(id, "{\"placeId\":\"hall\",\"din\":60,\"btm\":30,\"vday\":1}");
                    portal.command(id, "{\"id\":\"m1\",\"schedule\":\"s1\",\"start\":{\"time\":" + TimeSource.now()
                            + ",\"local\":true},\"items\":{\"k1\":{\"type\":\"video\",\"file\":\"clip.mp4\",\"etag\":\""
                            + md5 + "\",\"size\":" + clip.length + ",\"duration\":5}}}");
                    step = 1;
                } else if (step == 1 && System.currentTimeMillis() > end - 60000) {
                    portal.request(portal.devices().get(0), "{\"uri\":\"" + portal.host() + "\",\"user\":\"\"}", 1000);
                    step = 2;
                }
            }

            try (Cursor player = service.getContentResolver().query(Uri.parse("content://com.zenbenor.content/schedules"),
                    null, null, new String[] { Long.toString(SystemClock.elapsedRealtime()) }, null)) {
                while (player.moveToNext()) {
                    System.out.println("Player's schedule at " + player.getLong(0) + ": " + player.getString(1));
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            TextView logText = activity.findViewById(R.id.logText);
            System.out.println("Log page:\n" + logText.getText());
            // The Log page must show exactly the service's log buffer.
            assertEquals(service.handler.core.logBuffer.toBundle().getString("L"), logText.getText().toString());

            View screen = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/settings.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            device.stop();
        }
    }
}
