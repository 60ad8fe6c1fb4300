package app.amqp;

import android.os.Message;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import w0.e_2;
import w0.j0_2;
import w0.l0_2;
import w0.y_2;

/**
 * Consumes the main request queue and passes each parsed JSON request to the service handler as
 * message 7, with no reply route.
 */
public final class RequestConsumer extends j0_2 {
    private final AbstractConnection owner;

    @Override
    public final void b(l0_2 envelope, e_2 props, byte[] bytes) {
        AbstractConnection conn = owner;
        // A null body is neither acked nor rejected here.
        if (bytes != null) {
            try {
                String requestJson = new String(bytes, StandardCharsets.UTF_8);
                JSONObject payload = new JSONObject(requestJson);
                y_2 ch = this.a;
                long deliveryTag = envelope.a;
                conn.getClass();
                Message msg = Message.obtain(null, 7,
                        new AmqpReply(payload, ch, deliveryTag, null));
                ((ServiceConnection) conn).channel2.sendMessage(msg);
            } catch (JSONException jsonErr) {
                conn.getClass();
                y_2 ch = conn.channel;
                if (ch != null) {
                    ch.e(envelope.a);
                }
            } catch (Exception err) {
                conn.getClass();
            }
        }
    }

    public RequestConsumer(ServiceConnection cmd, y_2 ch) {
        super(ch);
        owner = cmd;
    }
}
