/*
 * Wraps one received delivery: its parsed JSON, the channel it came on, its delivery tag and an
 * optional route for answering. Every send variant publishes a JSON object to that route and then
 * acks the delivery, so answering also completes it; ack() completes it without an answer.
 */
package app.amqp;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import app.schedule.ScheduleRefresher;

public final class AmqpReply {

    public final JSONObject payload;
    public final long deliveryTag;
    public final ReplyRoute target;
    public final Channel channel;

    /**
     * Acks in finally whether or not publishing worked, and returns only whether the publish
     * succeeded. With a null target, reading its fields throws inside the try, so nothing is
     * published and the delivery is still acked.
     */
    public final boolean send(JSONObject response) {
        boolean success = false;
        ReplyRoute dest = this.target;
        long tag = deliveryTag;
        Channel ch = channel;

        try {
            ch.basicPublish(
                    dest.exchange,
                    dest.routingKey,
                    new AMQP.BasicProperties.Builder().correlationId(dest.correlationId).build(),
                    response.toString().getBytes(StandardCharsets.UTF_8));
            success = true;
        } catch (Exception ignored) {
        } finally {
            try {
                ch.basicAck(tag, false);
            } catch (Exception ignored) {
            }
        }
        return success;
    }

    public AmqpReply(JSONObject payload, Channel channel, long deliveryTag, ReplyRoute target) {
        this.payload = payload;
        this.deliveryTag = deliveryTag;
        this.target = target;
        this.channel = channel;
    }

    public final void ack() {
        try {
            channel.basicAck(deliveryTag, false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds {"err":{"message":...}} and adds "upld" only for a non-empty array; if building fails
     * partway, what was built is still sent.
     */
    public final boolean sendError(Exception cause, JSONArray uploadErrors) {
        JSONObject wrapper = new JSONObject();

        try {
            JSONObject errorDetail = new JSONObject();
            errorDetail.put("message", cause.getMessage());
            if (uploadErrors != null && uploadErrors.length() > 0) {
                errorDetail.put("upld", uploadErrors);
            }
            wrapper.put("err", errorDetail);
        } catch (Exception ignored) {
        }

        return send(wrapper);
    }

    /**
     * Wraps the result as {"msg": msg}, the shape PendingRequest.getMsg unpacks.
     */
    public final boolean sendResult(JSONObject msg) {
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put("msg", msg);
        } catch (Exception ignored) {
        }
        return send(wrapper);
    }

    /**
     * Triggers a schedule refresh, then answers with an empty object, which also acks.
     */
    public final void sendEmpty() {
        ScheduleRefresher.refresh();
        send(new JSONObject());
    }

    /**
     * Where an answer goes: exchange, routing key, and the correlation id taken from the request.
     */
    public static final class ReplyRoute {

        public final String correlationId;
        public final String routingKey;
        public final String exchange;

        public ReplyRoute(String correlationId, String routingKey, String exchange) {
            this.correlationId = correlationId;
            this.routingKey = routingKey;
            this.exchange = exchange;
        }
    }
}
