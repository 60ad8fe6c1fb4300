/*
 * AbstractConnection casts itself to this class to reach controller and handler, so its connect
 * and state methods work only on instances of it; the constructor stores both before any connect()
 * can run.
 */
package app.amqp;

import com.zenbenor.kvconnect.KvReceiverService;

import app.auth.ReceiverHandler;
import app.auth.SslHelper;

/**
 * The concrete connection. Routes log output to the controller; handler receives consumed
 * messages.
 */
@SuppressWarnings("WeakerAccess")
public final class ServiceConnection extends AbstractConnection {

    public final ReceiverCore controller;
    public final ReceiverHandler handler;

    public ServiceConnection(ReceiverCore core, SslHelper helper, KvReceiverService.ServiceCallback callback) {
        super(helper);
        controller = core;
        handler = callback;
    }

    @Override
    public final void logResource(int resourceId) {
        controller.logResource(resourceId);
    }

    @Override
    public final void logText(String message) {
        controller.log(message);
    }

}
