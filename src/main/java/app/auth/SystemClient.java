package app.auth;

import com.zenbenor.kvconnect.KvReceiverService;

import app.amqp.ReceiverCore;
import app.task.KvServiceClient;

/**
 * The link to the device's system app, owned by the receiver core whose clock it sets.
 */
public final class SystemClient extends KvServiceClient {
    public final ReceiverCore controller;

    /**
     * The controller is the core whose clock this client sets through setSystemTime.
     */
    public SystemClient(KvReceiverService.ServiceCallback handler, KvReceiverService context, ReceiverCore controller) {
        super(handler, context);
        this.controller = controller;
    }
}
