/*
 * Consumes the primary queue: each delivery with a JSON body goes to the handler as message 7,
 * wrapped in an AmqpReply with no reply route. A body that is not JSON is rejected without requeue
 * while a channel is open; a null body or any other failure leaves the delivery unacked.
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

public final class RequestConsumer extends DefaultConsumer {
    private final AbstractConnection owner;

    @Override
    public final void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties props, byte[] bytes)
            throws IOException {
        AbstractConnection conn = owner;
        if (bytes != null) {
            try {
                String requestJson = new String(bytes, StandardCharsets.UTF_8);
                JSONObject payload = new JSONObject(requestJson);
                // With the null route, any send on this reply publishes nothing but still acks.
                Message msg = Message.obtain(null, 7,
                        new AmqpReply(payload, getChannel(), envelope.getDeliveryTag(), null));
                ((ServiceConnection) conn).handler.sendMessage(msg);
            } catch (JSONException jsonErr) {
                Channel ch = conn.channel;
                if (ch != null) {
                    ch.basicReject(envelope.getDeliveryTag(), false);
                }
            } catch (Exception err) {
            }
        }
    }

    public RequestConsumer(ServiceConnection connection, Channel ch) {
        super(ch);
        owner = connection;
    }
}
