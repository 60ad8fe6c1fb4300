package app.amqp;

import com.zenbenor.kvconnect.KvReceiverService;

import app.auth.ReceiverHandler;
import app.auth.SslHelper;

/**
 * The concrete connection. Routes log output to the controller; channel2 is the handler that
 * receives consumed messages.
 */
@SuppressWarnings("WeakerAccess")
public final class ServiceConnection extends AbstractConnection {

    public final ReceiverCore controller;
    public final ReceiverHandler channel2;

    public ServiceConnection(ReceiverCore service, SslHelper helper, KvReceiverService.ServiceCallback callback) {
        super(helper);
        controller = service;
        channel2 = callback;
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
