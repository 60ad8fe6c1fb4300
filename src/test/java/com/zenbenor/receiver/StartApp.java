package com.zenbenor.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zenbenor.kvconnect.KvReceiverService;
import com.zenbenor.receiver.settings_fragments.ConfigPreferenceFragment;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start, not part of the tests: `mvn -B test -Dtest=StartApp -Dstart.minutes=3`.
 * Launches the settings screen as a launcher does (which starts and binds the service), enters the
 * portal (this machine) on the Config page, shows the Log page and lets the app run for the given
 * minutes while the service's log lines are printed. Then it prints the Log page's text, which
 * holds the service's log, and saves the screen to target/settings.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        long end = System.currentTimeMillis() + Math.round(Double.parseDouble(System.getProperty("start.minutes", "3")) * 60000);
        Device device = new Device();
        SettingsActivity activity = device.launch("localhost");
        KvReceiverService service = device.service.get();

        SettingsScreenTest.show(activity, 1);
        ConfigPreferenceFragment config = (ConfigPreferenceFragment) activity.getFragmentManager().getFragments().get(0);
        config.uriPref.setText("localhost");
        SettingsScreenTest.show(activity, 2);

        // The app's clock follows the wall clock; runs until the time is up or the service stops.
        while (System.currentTimeMillis() < end && service.workerRunning) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        shadowOf(service.handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        TextView logText = activity.findViewById(R.id.logText);
        System.out.println("Log page:\n" + logText.getText());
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
