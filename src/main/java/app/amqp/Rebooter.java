package app.amqp;

import java.lang.ref.WeakReference;

import app.auth.ReceiverHandler;

/**
 * Holds the service handler weakly for KeepAliveTask.
 */
public final class Rebooter {
    /**
     * Weak, so a pending task does not keep a released service handler alive.
     */
    public final WeakReference<ReceiverHandler> handlerRef;

    public Rebooter(ReceiverHandler handler) {
        handlerRef = new WeakReference<>(handler);
    }
}
