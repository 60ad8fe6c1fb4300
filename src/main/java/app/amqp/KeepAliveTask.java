/*
 * Disconnects the core's sender when run, provided the handler held weakly by the rebooter still
 * exists; otherwise it does nothing.
 */
package app.amqp;

import app.auth.ReceiverHandler;

public final class KeepAliveTask implements Runnable {

    public final Rebooter rebooter;

    @Override
    public final void run() {
        ReceiverHandler handler = rebooter.handlerRef.get();
        if (handler != null) {

            handler.core.sender.disconnect();
        }
    }

    public KeepAliveTask(Rebooter owner) {
        rebooter = owner;
    }
}
