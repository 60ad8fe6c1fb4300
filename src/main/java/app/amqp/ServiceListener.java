package app.amqp;

import app.auth.AuthClient;
import app.auth.ConnectionSettings;

/**
 * Auth listener that keeps a reference to the receiver controller.
 */
public final class ServiceListener implements AuthClient.AuthListener {

    public final ReceiverCore controller;

    public ServiceListener(ConnectionSettings authClient) {
        controller = authClient;
    }

}
