/*
 * Consumes the secondary queue, which carries two kinds of message. One with a reply-to address is
 * a request to answer: it is parsed and handed to the handler as message 8, wrapped in an
 * AmqpReply that routes the answer back. One without is a reply to our own request: it is acked,
 * matched by correlation id, and the request's onResponse is posted to the handler.
 */
package app.amqp;

import android.os.Message;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

public final class ReplyConsumer extends DefaultConsumer {
    private final AbstractConnection owner;

    @Override
    public final void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
            byte[] bytes) throws IOException {
        String replyTo = properties.getReplyTo();
        AbstractConnection conn = owner;
        Channel ch = conn.channel;
        // When the connection has no channel, as after disconnect(), the delivery is neither
        // handled nor acked.
        if (ch != null) {
            String responseId = properties.getCorrelationId();
            if (replyTo != null) {
                // A request without a body is left unacked; a body that is not JSON is rejected
                // without requeue, and any other failure leaves it unacked.
                if (bytes != null) {
                    try {
                        String json = new String(bytes, StandardCharsets.UTF_8);
                        JSONObject answer = new JSONObject(json);
                        // Replies go to the reply-to routing key through the reply exchange,
                        // carrying the incoming message's id.
                        AmqpReply.ReplyRoute prop = new AmqpReply.ReplyRoute(
                                responseId, replyTo, conn.replyExchange);

                        Message msg = Message.obtain(null, 8,
                                new AmqpReply(answer, getChannel(), envelope.getDeliveryTag(), prop));
                        ((ServiceConnection) conn).handler.sendMessage(msg);
                    } catch (JSONException jsonErr) {
                        ch.basicReject(envelope.getDeliveryTag(), false);
                    } catch (Exception ignored) {
                    }
                }
            } else {
                // Acked before matching, so a reply nobody waits for any longer, such as one for a
                // timed-out request, still leaves the queue.
                ch.basicAck(envelope.getDeliveryTag(), false);
                PendingRequest request = conn.pendingRequests.removeById(responseId);
                if (request != null) {
                    try {
                        String payload = new String(bytes, StandardCharsets.UTF_8);
                        request.response = new JSONObject(payload);
                        ((ServiceConnection) conn).handler.post(request);
                    } catch (Exception err) {
                        // A null or malformed body becomes an "amqpJsonError" failure.
                        request.fail("amqpJsonError");
                    }
                }
            }
        }
    }

    public ReplyConsumer(ServiceConnection connection, Channel ch) {
        super(ch);
        owner = connection;
    }
}
