/*
 * Handles two incoming commands. handleConnect applies a new server URI and user to the core,
 * either at once or at the requested execution time, then disconnects the sender and queues a
 * delayed what-1 message and a schedule reload. handleTest counts test requests per slot and sends
 * each on as a pending request whose reply lowers that slot's count again.
 */
package app.amqp;

import com.zenbenor.kvconnect.KvReceiverService;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.ReceiverHandler;
import app.time.TimeSource;

public final class CommandHandler {

    /**
     * Weak, so a deferred connect does nothing once the service has been collected.
     */
    public WeakReference<ReceiverHandler> serviceRef = null;

    /**
     * Length of the last round set by a test with index 0; never above the array length of 100.
     */
    public int slotCount = 100;
    public final int[] slotCounts = new int[100];

    public CommandHandler(KvReceiverService.ServiceCallback callback) {
        serviceRef = new WeakReference<>(callback);
    }

    /**
     * "uri" and "user" are read before the try, so a missing key throws JSONException to the
     * caller instead of answering with an error.
     */
    public final void handleConnect(AmqpReply reply, JSONObject input, ReceiverHandler service) throws JSONException {
        final String url = input.getString("uri");
        final String userName = input.getString("user");
        try {
            service.clearData();

            // optLong gives 0 when execTime is absent, which means apply now; a time in the past
            // or within 1000 ms is also applied at once. Example: now + 5000 defers the work 5000
            // ms, while now + 800 runs it immediately.
            long executeAt = input.optLong("execTime");
            if (executeAt != 0) {
                long delay = executeAt - TimeSource.now();
                if (delay > 1000) {
                    // Acked before the wait, so with a prefetch of one the delivery does not hold
                    // back the consumer for the whole delay; a later failure only queues the
                    // what-1 message.
                    reply.ack();
                    service.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            ReceiverHandler svc = serviceRef.get();
                            if (svc == null) { return; }
                            try {
                                ReceiverCore core = svc.core;
                                core.settings.setLocked(false);
                                core.applySettings(url, userName);
                                core.mode = core.storedMode;
                                core.sender.disconnect();
                                core.mode = core.storedMode;
                                core.handler.sendMessageDelayed(core.handler
                                                .obtainMessage(1), 5000L);
                                ScheduleManager.needsReload = true;
                                ScheduleManager.scheduleNext(2);
                            } catch (Exception e) {
                                svc.sendMessageDelayed(svc.obtainMessage(1), 5000L);
                            }
                        }
                    }, delay);

                    return;
                }
            }

            ReceiverCore ctrl = service.core;
            ctrl.settings.setLocked(false);
            ctrl.applySettings(url, userName);
            reply.ack();
            ctrl.mode = ctrl.storedMode;
            ctrl.sender.disconnect();
            ctrl.mode = ctrl.storedMode;
            ctrl.handler.sendMessageDelayed(ctrl.handler
                    .obtainMessage(1), 5000L);
            ScheduleManager.needsReload = true;
            ScheduleManager.scheduleNext(2);
        } catch (Exception reloadErr) {
            // In the immediate path a failure answers with an error, which acks, and still queues
            // the what-1 message after 5 seconds.
            reply.sendError(reloadErr, null);
            service.sendMessageDelayed(service.obtainMessage(1), 5000L);
        }
    }

    /**
     * Index 0 starts a round: "len" (0 to 100) sets slotCount and zeroes that many slots. Each
     * call then counts one request in its slot and sends it on with a 20-second timeout; e.g. two
     * calls with test 3 leave slots[3] at 2, and each successful reply carrying test 3 lowers it
     * by one.
     */
    public final void handleTest(
            final AmqpReply reply, JSONObject request, ReceiverHandler service) throws JSONException {
        final int slotIndex = request.getInt("test");
        final int[] slots = slotCounts;

        if (slotIndex < 0 || slotIndex >= slots.length) {
            throw new JSONException("test out of range: " + slotIndex);
        }

        if (slotIndex == 0) {
            int len = request.getInt("len");
            if (len < 0 || len > slots.length) {
                throw new JSONException("len out of range: " + len);
            }
            slotCount = len;
            for (int i = 0; i < slotCount; i++) {
                slots[i] = 0;
            }
        }

        slots[slotIndex]++;
        reply.ack();

        // The instance is not kept here; its constructor registers and sends it, and onResponse
        // runs when a reply or failure arrives.
        new PendingRequest(
                service, "test", request, 20) {
            @Override
            public final void onResponse() {
                try {
                    // getMsg throws on error responses, including timeouts and disconnects, so
                    // those leave the slot count raised.
                    JSONObject msg = getMsg();
                    int sltIdx = msg.getInt("test");
                    // The index in the reply is range-checked again before it is used on the
                    // array.
                    if (sltIdx < 0 || sltIdx >= slots.length) {
                        return;
                    }

                    slots[sltIdx]--;
                } catch (Exception ignored) {
                }
            }
        };
    }

}
