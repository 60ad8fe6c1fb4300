/*
 * Auth listener that holds the receiver core and adds no behaviour of its own.
 */
package app.amqp;

import app.auth.AuthClient;

public final class ServiceListener implements AuthClient.AuthListener {

    public final ReceiverCore controller;

    public ServiceListener(ReceiverCore core) {
        controller = core;
    }

}
