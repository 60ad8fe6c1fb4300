/*
 * Runs one incoming command: the time-sync scheduler dispatches the message, the schedule is
 * refreshed, and the delivery is acked. Any exception instead rejects the delivery without
 * requeue, so the broker does not deliver it to this queue again.
 */
package app.amqp;

import org.json.JSONObject;

import app.auth.ReceiverHandler;
import app.config.TimeSyncScheduler;
import app.schedule.ScheduleRefresher;

public final class CommandTask implements Runnable {
    public final ReceiverHandler handler;
    public final JSONObject message;
    public final AmqpReply reply;

    @Override
    public final void run() {
        AmqpReply reply = this.reply;
        try {
            ReceiverHandler handler = this.handler;
            TimeSyncScheduler sts = handler.scheduler;
            JSONObject msg = this.message;

            sts.dispatch(msg, handler);
            ScheduleRefresher.refresh();

            reply.ack();
        } catch (Exception err) {
            try {
                reply.channel.basicReject(reply.deliveryTag, false);
            } catch (Exception ignored) {
            }
        }
    }

    public CommandTask(ReceiverHandler handler, JSONObject message, AmqpReply reply) {
        this.handler = handler;
        this.message = message;
        this.reply = reply;
    }
}
