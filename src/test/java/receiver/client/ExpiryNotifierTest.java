package receiver.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenbenor.kvconnect.KvReceiverService;
import com.zenbenor.receiver.Device;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpiryNotifierTest {

    @Test
    public void unansweredClientTaskRunsWithClientTimeExpired() throws Exception {
        Device device = new Device();
        KvReceiverService service = device.startService("localhost");
        JSONObject[] answer = new JSONObject[1];
        service.handler.submitTask(new TimedTask() {
            @Override
            public void execute() {
                answer[0] = response;
            }
        });
        // Ten seconds on the main looper let the unanswered task expire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // execute then runs on the service's looper, so that looper is idled before the check.
        shadowOf(service.handler.getLooper()).idle();
        assertEquals("_clientTimeExpired", answer[0].getJSONObject("err").getString("message"));
        device.stop();
    }
}
