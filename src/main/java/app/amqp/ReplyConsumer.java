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
 * Consumes the secondary queue. Messages with a reply-to address are new requests; messages
 * without one are answers to this client's pending requests.
 */
public final class ReplyConsumer extends j0_2 {
    private final AbstractConnection owner;

    @Override
    public final void b(l0_2 envelope, e_2 properties, byte[] bytes) {
        String replyTo = properties.i;
        AbstractConnection conn = owner;
        y_2 ch = conn.channel;
        if (ch != null) {
            String responseId = properties.h;
            if (replyTo != null) {
                if (bytes != null) {
                    try {
                        String json = new String(bytes, StandardCharsets.UTF_8);
                        JSONObject answer = new JSONObject(json);
                        // Replies go to the reply-to routing key through the userName exchange,
                        // carrying the incoming message's id.
                        AmqpReply.ReplyRoute prop = new AmqpReply.ReplyRoute(
                                responseId, replyTo, conn.userName);
                        y_2 replyChannel = this.a;
                        long deliveryTag = envelope.a;

                        Message msg = Message.obtain(null, 8, new AmqpReply(answer, replyChannel, deliveryTag, prop));
                        ((ServiceConnection) conn).channel2.sendMessage(msg);
                    } catch (JSONException jsonErr) {
                        ch.e(envelope.a);
                    } catch (Exception ignored) {
                    }
                }
            } else {
                // Answers are acked before matching, so an answer with an unknown or expired id is
                // dropped.
                ch.l(envelope.a);
                PendingRequest request = conn.pendingRequests.removeById(responseId);
                if (request != null) {
                    try {
                        // A null body or invalid JSON falls through to fail, so the caller still
                        // gets an "amqpJsonError" response.
                        String payload = new String(bytes, StandardCharsets.UTF_8);
                        request.response = new JSONObject(payload);
                        ((ServiceConnection) conn).channel2.post(request);
                    } catch (Exception err) {
                        request.fail("amqpJsonError");
                    }
                }
            }
        }
    }

    public ReplyConsumer(ServiceConnection cmd, y_2 ch) {
        super(ch);
        owner = cmd;
    }
}
