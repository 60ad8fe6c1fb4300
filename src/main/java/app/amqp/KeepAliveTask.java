package app.amqp;

import app.auth.ReceiverHandler;

/**
 * Forces a disconnect if the handler is still alive; the shutdown path then schedules the
 * reconnect.
 */
public final class KeepAliveTask implements Runnable {

    public final Rebooter rebooter;

    @Override
    public final void run() {
        Rebooter iService = rebooter;
        ReceiverHandler hnd = iService.handlerRef.get();
        if (hnd != null) {

            hnd.core.sender.disconnect();
        }
    }

    public KeepAliveTask(Rebooter owner) {
        rebooter = owner;
    }
}
